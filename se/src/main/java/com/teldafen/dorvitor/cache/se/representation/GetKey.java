package com.teldafen.dorvitor.cache.se.representation;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;

public class GetKey {
	/** URI String */
	private String mURIString;

	private int mVerb;

	/** The request context in which the transreption was issued. */
	private IRequestScopeLevel mScope;

	private Class mRepresentationClass;
	
	public GetKey(IRequest aRequest) {
		mURIString = aRequest.getIdentifier().toString();
		mVerb = aRequest.getVerb();
		mRepresentationClass = aRequest.getRepresentationClass();
		mScope = aRequest.getRequestScope();
	}

	public int hashCode() {
		return mURIString.hashCode();
	}

	/**
	 * This verifies whether two transrepted objects are the same, including
	 * that the context in which they are presented must be equivalent.
	 * 
	 * @param aOther
	 *            that is the other transrepted object.
	 * @return boolean true signals they refer to the same resource in the same
	 *         context.
	 */

	public boolean equals(Object aOther) {
		Key other = (Key) aOther;

		boolean result = false;

		if (mURIString.equals(other.getURI().toString()) && mVerb == other.getItem().getVerb() && other.getItem().isSuitableRepresentationFor(mRepresentationClass)) {

			result = true;

			IRequestScopeLevel rctx1 = mScope;
			IRequestScopeLevel rctx2 = other.getScope();

			for (int i = 0; i <= other.getDepth(); i++) {
				if (rctx1 == null || !rctx1.getSpace().equals(rctx2.getSpace())) {
					result = false;
					break;
				} else {
					rctx1 = rctx1.getParent();
					rctx2 = rctx2.getParent();
				}
			}
		}

		return result;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append(mURIString);
		sb.append("        ");

		IRequestScopeLevel rc = mScope;
		while (rc != null) {
			sb.append(rc.getSpace());
			sb.append("...");
			rc = rc.getParent();
		}

		sb.append("        -> ");
		sb.append(" ("+mRepresentationClass+")");

		return sb.toString();
	}
}
