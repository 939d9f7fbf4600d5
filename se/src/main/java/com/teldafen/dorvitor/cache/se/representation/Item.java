package com.teldafen.dorvitor.cache.se.representation;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Comparator;

import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.urii.IIdentifier;

/**
 * Implements a cached representation for use within the cache of transrepted data.
 * 
 */

class Item extends SoftReference implements Comparable, Comparator {
	/** The index mapped transreption. */
	private Object mRepresentation;

	private IInternalResponseMeta mMeta;

	/** The transrepted resource's URI. */
	private IIdentifier mURI;

	/** class used to request Transreption */
	private Class mRequestedRepresentation;

	/** reported class of the transreption */
	private Class mRepresentationClass;

	/** NKF verb at representation */
	private int mVerb;
	
	/** Number of times the cached resource has been hit. */
	private int mCount = 1;

	/** The last time this object was used. */
	private long mTouched;

	/** A computed index offset which ranks the representation when stored in a sorted list. */
	private int mStaticIndex;

	/** The resolved key associated with this item. */
	private Key mResolvedKey;

	public static final int EXPIRED_INDEX = Integer.MAX_VALUE;

	public static final int DEAD_INDEX = -1;

	/**
	 * Creates a new Item object.
	 * 
	 * @param aRepresentation
	 *            that is the object to be internalised.
	 * @param aRequestedRepresentation
	 *            that is the class of object requested
	 * @param aMeta
	 *            is the metadata from the response.
	 * @param aURI
	 *            is the URI of the transrepted resource.
	 * @param aVerb
	 *            is what verb originated the representation
	 * @param aQueue
	 *            is the associated reference queue.
	 */

	public Item(Object aRepresentation, Class aRequestedRepresentation, IInternalResponseMeta aMeta, IIdentifier aURI, int aVerb, ReferenceQueue aQueue) {
		super(aRepresentation, aQueue);
		mMeta = aMeta;
		mRepresentation = aRepresentation;
		mRequestedRepresentation = aRequestedRepresentation;
		mRepresentationClass = mRepresentation.getClass();
		mURI = aURI;
		mVerb = aVerb;
		touch();
	}

	/**
	 * Method setResolvedKey.
	 * 
	 * @param aResolvedKey that is the lookup key.
	 */
	public void setResolvedKey(Key aResolvedKey) {
		mResolvedKey = aResolvedKey;
	}

	/**
	 * Returns how often the item has been accessed.
	 * 
	 * @return int that is the number of hits.
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * Sets the current time as the last time the resource was touched (used
	 * when re-adding the resource).
	 */
	private void touch() {
		mTouched = System.currentTimeMillis();
	}

	/**
	 * Increments the item's use counter and touches the item.
	 */
	public void increment() {
		mCount++;
		touch();
	}

	/**
	 * Zeros the item's use counter and touches the item.
	 */
	public void reset() {
		mCount = 0;
		touch();
	}

	/**
	 * Kill the transreption making it available for GC.
	 */
	public void setDead() {
		mStaticIndex = DEAD_INDEX;
		mRepresentation = null;
		clear();
	}

	/**
	 * Method lastTouched.
	 * 
	 * @return long that is the time the resource was touched.
	 */
	public long lastTouched() {
		return mTouched;
	}

	/**
	 * Method getCacheIndex.
	 * 
	 * @return int
	 */
	public int getCacheIndex() {
		return mStaticIndex;
	}

	/**
	 * Updates the dynamic part of the resource. The factor increases in absence
	 * of use and reduces with more recent use to give this a half-life. The
	 * absolute value represents the relative age of the item (ie: relative to
	 * another resources age) calculated from the raw age of the resource.
	 * 
	 * @param aNow
	 *            that is the time NOW.
	 * @return boolean false means kill.
	 */
	public boolean update(long aNow, int aSoftThreshold) {
		boolean exists;
		if (mRepresentation == null) {
			exists = (mStaticIndex != DEAD_INDEX);
		} else {
			Object resource = mRepresentation;
			if (resource == null) {
				exists = false;
			} else {

				if (mMeta.getExpiry().isExpired(aNow))
					// Has it expired?
					{
					mStaticIndex = EXPIRED_INDEX;
					exists = false;
				}

				else {
					/** Compute combined weight/usage index */

					long index = (aNow - mTouched) / ((mMeta.getTotalCost() >> 7) + mCount);

					if (index >= EXPIRED_INDEX) {
						index = (EXPIRED_INDEX - 1);
					}

					mStaticIndex = (int) index;

					if (mStaticIndex > aSoftThreshold) {
						mRepresentation = null;
					}

					exists = true;
				}
			}
		}
		return exists;
	}

	public int compare(Object o1, Object o2) {

		Item cr1 = (Item) o1;
		Item cr2 = (Item) o2;
		return Integer.compare(cr1.mStaticIndex, cr2.mStaticIndex);
	}

	public int compareTo(Object obj) {
		return compare(this, obj);
	}

	public boolean isSoft() {
		return mRepresentation == null;
	}

	public void setHard() {
		mRepresentation = get();
	}

	public Object getRepresentation() {
		Object result = mRepresentation;
		if (result == null) {
			result = get();
		}
		return result;
	}

	public boolean isSuitableRepresentationFor(Class aRequestedRepresentation) {
		boolean result = aRequestedRepresentation.isAssignableFrom(mRequestedRepresentation);
		if (!result) {
			result = aRequestedRepresentation.isAssignableFrom(mRepresentationClass);
		}
		return result;
	}

	public Class getRequestedRepresentation() {
		return mRequestedRepresentation;
	}

	public Class getRepresentationalClass() {
		return mRepresentationClass;
	}

	public IInternalResponseMeta getMeta() {
		return mMeta;
	}

	public Key getResolvedKey() {
		return mResolvedKey;
	}

	public IIdentifier getURI() {
		return mURI;
	}

	public int getVerb() {
		return mVerb;
	}
}
