/*
 * Caches how requests were resolved, in a concurrent map, so a repeated request can reuse the
 * earlier resolution. putResolution stores each ResolutionKey under itself, and getResolution
 * looks it up with a GetKey built from the incoming request. The AtomicBoolean serves as a
 * try-lock shared by putResolution, purge and dumpXML, where true means free. configurationChanged
 * supplies the size, purge interval and touch offset; until a positive size is set, nothing is
 * stored or returned.
 */
package com.teldafen.dorvitor.cache.se.resolution;

import com.teldafen.dorvitor.cache.se.representation2.ConcurrentCache;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IResolutionCache;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IResolution;
import org.dorvitor.util.Utils;
import org.dorvitor.util.XMLUtils;

public class ResolutionCache implements IResolutionCache, IConfigurationListener {

	private int mMaxSize;

	private long mInterval;

	private long mTouch;

	private Map mResolutionTable = new ConcurrentHashMap(1024);

	private int mGetCount;

	private int mHitCount;

	private AtomicBoolean mPurgeLock = new AtomicBoolean(true);

	private IKernel mKernel;

	private long mLastThreshold;

	private long mLastPurge;

	/**
	 * Each construction replaces the static instance that getInstance returns.
	 */
	public ResolutionCache(IKernel aKernel) {
		mKernel = aKernel;
		sInstance = this;
		mLastThreshold = System.currentTimeMillis();
	}

	public static IResolutionCache getInstance() {
		return sInstance;
	}

	public static void removeInstance() {
		sInstance = null;
	}

	public void setMaxSize(int aSize) {
		mMaxSize = aSize;
	}

	public void putResolution(IRequest aUnresolved, int aUnresolvedScope, IResolution aResolution) {
		
		//Since we are out of memory - be a good citizen and clear all our caches
		if(ConcurrentCache.getInstance().isEmergency()) {
			mResolutionTable.clear();
			return;
		}
		
		int requestType = aUnresolved.getVerb();

		// Requests with verb 32 are never cached
		if (requestType != 32 && mMaxSize > 0 && mPurgeLock.get()) {
			long now = mKernel.getTimer().getApproximateTime();
			ResolutionKey k = new ResolutionKey(aUnresolved, aUnresolvedScope, aResolution, now);
			// If another thread wins this compareAndSet, the resolution is simply not stored and
			// the caller gets no error.
			if (mPurgeLock.compareAndSet(true, false)) {
				// A purge runs only when the table is over size and more than mInterval has passed
				// since the last one, so the table can grow past mMaxSize between purges;
				// mLastPurge starts at zero.
				if (mResolutionTable.size() > mMaxSize) {
					if ((now - mLastPurge) > mInterval) {
						mLastPurge = now;
						purge();
					}
				}
				mResolutionTable.put(k, k);
				mPurgeLock.set(true);
			}
		}
	}

	public Object[] getResolution(IRequest aUnresolved) {
		Object result[] = null;
		int requestType = aUnresolved.getVerb();

		// Requests with verb 32 are never cached
		if (requestType != 32 && mMaxSize > 0) {

			GetKey getKey = new GetKey(aUnresolved);
			ResolutionKey key = (ResolutionKey) mResolutionTable.get(getKey);
			if (key != null) {
				long now = mKernel.getTimer().getApproximateTime();
				result = new Object[2];
				// The key receives the current time plus the configured touch offset; result[1] is
				// how much deeper the caller's scope is than the depth stored with the resolution;
				// a miss returns null.
				result[0] = key.getResolution(aUnresolved, now + mTouch);
				result[1] = aUnresolved.getRequestScope().getDepth() - key.getResolveDepth();
				mHitCount++;
			}
		}
		// Counts misses as well, so gets minus hits gives misses until purge resets both.
		mGetCount++;
		return result;
	}

	private void purge() {
		long now = System.currentTimeMillis();
		// Keeps only the latest quarter of the span since the previous threshold: with
		// mLastThreshold 1000 and now 5000, the threshold is 4000 and entries whose LRU is below
		// 4000 are removed.
		long threshold = now - ((now - mLastThreshold) / 4L);
		int count = 0;
		Set keySet = mResolutionTable.keySet();
		Iterator i = keySet.iterator();
		while (i.hasNext()) {
			ResolutionKey key = (ResolutionKey) i.next();
			long lru = key.getLRU();
			if (lru < threshold) {
				i.remove();
				count++;
			}
		}
		// The next purge measures its span from here, so repeated purges close in on recently used
		// entries.
		mLastThreshold = threshold;

		// reset
		mGetCount = 0;
		mHitCount = 0;
	}

	public String dumpXML() throws IOException, InterruptedException {
		StringWriter sw = new StringWriter(1024);
		sw.append("<cache>");
		// Polls every 50 ms until it owns the lock, so puts and purges leave the table alone
		// during the dump; the finally block releases the lock even if writing throws.
		while (!mPurgeLock.compareAndSet(true, false)) {
			Thread.sleep(50L);
		}
		try {
			XMLUtils.writeElement(sw, "gets", Integer.toString(mGetCount), 0);
			XMLUtils.writeElement(sw, "hits", Integer.toString(mHitCount), 0);
			XMLUtils.writeElement(sw, "size", Integer.toString(mResolutionTable.size()), 0);
			long now = System.currentTimeMillis();
			Iterator i = mResolutionTable.keySet().iterator();
			while (i.hasNext()) {
				ResolutionKey key = (ResolutionKey) i.next();
				sw.append("<item>");
				XMLUtils.writeElement(sw, "id", key.getIdentifier(), 0);
				XMLUtils.writeElement(sw, "lru", Long.toString(now - key.getLRU()), 0);
				XMLUtils.writeElement(sw, "scope", Utils.arrayToString(key.getUnresolvedScope(), 128), 0);
				XMLUtils.writeElement(sw, "transform", Utils.arrayToString(key.getTransform(), 128), 0);
				XMLUtils.writeElement(sw, "endpoint", key.getEndpoint().getClass().getName(), 0);
				sw.append("</item>");
			}
		} finally {
			mPurgeLock.set(true);
		}
		sw.append("</cache>");
		return sw.toString();
	}

	public void configurationChanged(IConfiguration aConfiguration) {
		// Defaults are 100 entries, an interval of 100 and a touch offset of 1000; a size of zero
		// or less switches the cache off.
		int resolutionCacheSize = aConfiguration.getInt("se.resolutioncache.size", 100);
		mInterval = aConfiguration.getLong("se.resolutioncache.interval", 100L);
		mTouch = aConfiguration.getLong("se.resolutioncache.touch", 1000L);

		setMaxSize(resolutionCacheSize);
	}

	private static ResolutionCache sInstance;

	public void clear() {
		mResolutionTable.clear();
	}
}
