package com.teldafen.dorvitor.cache.se.representation;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IIdentifier;

public class Key {
	/** The request context in which the transreption was issued. */
	private IRequestScopeLevel mScope;

	/** The optimised context depth that is required to resolve external URIs. */
	private int mDepth;

	/**
	 * Reference to the cache item containing the transrepted object.
	 */
	private Item mItem;

	/**
	 * Creates a new Key for use in the cache of transrepted objects.
	 * @param aScope
	 *            is the request context associated with the transrepted
	 *            object.
	 * @param aDepth
	 *            that is the context depth required within the
	 *            context to resolve external URIS. Negative values are treated as zero.
	 * @param aItem
	 *            is the representation item from the cache.
	 */
	public Key(IRequestScopeLevel aScope, int aDepth, Item aItem) {

		mScope = aScope;
		mDepth = aDepth > 0 ? aDepth : 0;
		mItem = aItem;
	}

	/**
	 * Method setItem.
	 * @param aItem
	 *            is the item from the representation cache.
	 */
	public void setItem(Item aItem) {
		mItem = aItem;
	}

	public int hashCode() {
		return mItem.getURI().toString().hashCode();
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

		Item otherItem = other.mItem;

		if (mItem.getURI().toString().equals(otherItem.getURI().toString()) && mItem.getVerb() == otherItem.getVerb()) {
			Class ourClass = mItem.getRepresentationalClass();
			if (ourClass == otherItem.getRepresentationalClass()) {
				result = true;
				IRequestScopeLevel rctx1 = mScope;
				IRequestScopeLevel rctx2 = other.mScope;
	
				// Compare spaces only while both scope chains continue
				for (int i = 0; i <= other.mDepth && rctx2 != null && rctx1 != null; i++) {
					if (!rctx1.getSpace().equals(rctx2.getSpace())) {
						result = false;
						break;
					}
	
					rctx1 = rctx1.getParent();
					rctx2 = rctx2.getParent();
				}
			}
		}
		if (result) {
			// We need to further disambiguate based on the additional user data
			// that might have an impact on how the representation is used
			result = mItem.getMeta().getUserMetaData().equals(otherItem.getMeta().getUserMetaData());
		}
		return result;
	}

	/**
	 * Method getURI.
	 * @return <code>IIdentifier</code> that is the URI of the associated resource.
	 */
	public IIdentifier getURI() {
		return mItem.getURI();
	}

	/**
	 * Method getScope.
	 * @return <code>IRequestScopeLevel</code> that is the associated scope.
	 */
	public IRequestScopeLevel getScope() {
		return mScope;
	}

	/**
	 * Method getDepth.
	 * @return int that is the optimised context depth required to resolve
	 *         external refs.
	 */
	public int getDepth() {
		return mDepth;
	}

	/**
	 * Method getItem.
	 * @return Item that is the transrepted object.
	 */
	public Item getItem() {
		return mItem;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append(getURI());
		sb.append("        ");

		IRequestScopeLevel rc = getScope();
		for (int j = 0; j <= getDepth(); j++) {
			sb.append(rc.getSpace());
			sb.append("...");
			rc = rc.getParent();
		}

		sb.append("        -> ");
		Object r = getItem().getRepresentation();
		sb.append(r);
		if (r != null) {
			sb.append(" ("+r.getClass()+")");
		}

		return sb.toString();
	}

	/**
	 * @return boolean returns true if the key is expired - that is it's space has been decommissioned.
	 */
	public boolean isExpired() {
		boolean valid = true;
		IRequestScopeLevel scope = mScope;
		for (int i=mDepth;valid && i>=0 && scope != null;i--) {
			valid = scope.getSpace().isCommissioned();
			scope = scope.getParent();
		}
		return !valid;
	}
}
