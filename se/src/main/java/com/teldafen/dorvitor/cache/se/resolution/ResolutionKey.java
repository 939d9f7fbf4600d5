package com.teldafen.dorvitor.cache.se.resolution;

import java.util.Arrays;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;

/**
 * A cached resolution, keyed by the request and the spaces of its scope down to the level that
 * resolved it.
 */
public class ResolutionKey {
	private String mIdentifier;

	private int mVerb;

	private Class mRepresentationClass;

	/** The spaces of the scope levels from the top down to the one that resolved the request. */
	private ISpace[] mUnresolvedScope;

	/** The depth of the scope level that resolved the request. */
	private int mResolveDepth;

	private IResolution mResolution;

	/** The time this key was last used. */
	private long mLRU;

	/**
	 * @param aUnresolvedScope
	 *            how many scope levels the request passed before the level that resolved it.
	 */
	public ResolutionKey(IRequest aUnresolved, int aUnresolvedScope, IResolution aResolution, long aNow) {
		mIdentifier = aUnresolved.getIdentifier().toString();
		mVerb = aUnresolved.getVerb();
		mRepresentationClass = aUnresolved.getRepresentationClass();
		mUnresolvedScope = new ISpace[aUnresolvedScope + 1];
		IRequestScopeLevel scope = aUnresolved.getRequestScope();
		for (int i = 0; i <= aUnresolvedScope; i++) {
			mUnresolvedScope[i] = scope.getSpace();
			scope = scope.getParent();
		}
		mResolveDepth = aUnresolved.getRequestScope().getDepth() - aUnresolvedScope;
		mResolution = aResolution;
		mLRU = aNow;
	}

	/**
	 * @param aTouch
	 *            that is the time to record as last used.
	 */
	public IResolution getResolution(IRequest aRequest, long aTouch) {
		mLRU = aTouch;
		return mResolution;
	}

	public int hashCode() {
		return mIdentifier.hashCode();
	}

	public boolean equals(Object aOther) {
		ResolutionKey other = (ResolutionKey) aOther;
		return mIdentifier.equals(other.mIdentifier) && mVerb == other.mVerb && mRepresentationClass == other.mRepresentationClass && Arrays.equals(mUnresolvedScope, other.mUnresolvedScope);
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public int getVerb() {
		return mVerb;
	}

	public Class getRepresentationClass() {
		return mRepresentationClass;
	}

	public ISpace[] getUnresolvedScope() {
		return mUnresolvedScope;
	}

	public int getResolveDepth() {
		return mResolveDepth;
	}

	public long getLRU() {
		return mLRU;
	}

	public IEndpoint getEndpoint() {
		return mResolution.getEndpoint();
	}

	public ISpace[] getTransform() {
		return mResolution.getTransform();
	}
}
