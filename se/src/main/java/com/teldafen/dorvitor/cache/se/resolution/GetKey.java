package com.teldafen.dorvitor.cache.se.resolution;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * Looks up a cached resolution for a request without building a full key.
 */
public class GetKey {
	private String mIdentifier;

	private int mVerb;

	private Class mRepresentationClass;

	/** The request scope in which the request was issued. */
	private IRequestScopeLevel mScope;

	public GetKey(IRequest aRequest) {
		mIdentifier = aRequest.getIdentifier().toString();
		mVerb = aRequest.getVerb();
		mRepresentationClass = aRequest.getRepresentationClass();
		mScope = aRequest.getRequestScope();
	}

	public int hashCode() {
		return mIdentifier.hashCode();
	}

	/**
	 * @param aOther
	 *            that is a ResolutionKey.
	 * @return boolean true when identifier, verb and representation class agree and the spaces of
	 *         the request's scope equal the key's, from the top down to the level where it resolved.
	 */
	public boolean equals(Object aOther) {
		ResolutionKey other = (ResolutionKey) aOther;
		boolean result = mIdentifier.equals(other.getIdentifier()) && mVerb == other.getVerb() && mRepresentationClass == other.getRepresentationClass();
		ISpace[] spaces = other.getUnresolvedScope();
		IRequestScopeLevel scope = mScope;
		for (int i = 0; result && i < spaces.length; i++) {
			result = scope != null && scope.getSpace().equals(spaces[i]);
			scope = result ? scope.getParent() : null;
		}
		return result;
	}
}
