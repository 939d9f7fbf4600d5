package com.teldafen.dorvitor.cache.se.representation2;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

public class ConcurrentCache {
	/** The share of the tenured pool's maximum that, still in use after a collection, is an emergency. */
	private static final double EMERGENCY_SHARE = 0.9;

	private static final ConcurrentCache sInstance = new ConcurrentCache();

	private ConcurrentCache() {
	}

	public static ConcurrentCache getInstance() {
		return sInstance;
	}

	/**
	 * @return boolean true while the JVM is nearly out of heap: the tenured pool (the heap pool with a
	 *         usage threshold) still holds more than its share of the maximum after the last garbage
	 *         collection.
	 */
	public boolean isEmergency() {
		boolean result = false;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			MemoryUsage usage = pool.getCollectionUsage();
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() && usage != null && usage.getMax() > 0 && usage.getUsed() > usage.getMax() * EMERGENCY_SHARE) {
				result = true;
			}
		}
		return result;
	}
}
