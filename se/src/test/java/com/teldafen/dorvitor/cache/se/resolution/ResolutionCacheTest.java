/*
 * Checks both resolution caches through IResolutionCache. Each test builds a kernel from property
 * pairs and registers a cache as both its resolution cache and a configuration listener. Requests
 * issued through an NKF context then make the kernel look up and store resolutions. The tests
 * cover hits for equal requests only, lookups on another thread during heavy storing, purging, the
 * heap emergency, configured size and touch, and the XML dump.
 */
package com.teldafen.dorvitor.cache.se.resolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.teldafen.dorvitor.cache.se.representation2.ConcurrentCache;

import org.dorvitor.container.IResolutionCache;
import org.dorvitor.container.Kernel;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.nkf.NKFRequestContextImpl;
import org.dorvitor.layer0.nkf.NKFRequestImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.SimpleSpaceImpl;
import org.junit.Test;

public class ResolutionCacheTest {
	/**
	 * Hits are checked by comparing the cached resolution's endpoint with this instance by
	 * identity.
	 */
	private final IEndpoint mEndpoint = (aElementId, aContext) -> aContext.createResponseFrom(aElementId);

	private final SimpleSpaceImpl mTop = new SimpleSpaceImpl();

	private final SimpleSpaceImpl mBottom = new SimpleSpaceImpl().addEndpoint("active:.*", mEndpoint);

	/**
	 * Three levels: mTop, mBottom, which resolves active:*, and an empty space. A resolution
	 * therefore happens one level down.
	 */
	private final IRequestScopeLevel mScope = level(mTop, level(mBottom, level(new SimpleSpaceImpl(), null)));

	private Kernel mKernel;

	private static IRequestScopeLevel level(ISpace aSpace, IRequestScopeLevel aParent) {
		return RequestScopeLevelImpl.createDurableScopeLevel(aSpace, aParent);
	}

	/**
	 * Arguments alternate property name and value; an odd count reads past the end of the array.
	 * mKernel is also set here, so register must run afterwards.
	 */
	private Kernel kernel(String... aConfiguration) {
		Properties properties = new Properties();
		for (int i = 0; i < aConfiguration.length; i += 2) {
			properties.setProperty(aConfiguration[i], aConfiguration[i + 1]);
		}
		mKernel = new Kernel(properties);
		return mKernel;
	}

	/**
	 * The intersection type requires the cache to be both, since it is installed as the lookup
	 * table and as a configuration listener.
	 */
	private <T extends IResolutionCache & IConfigurationListener> T register(T aCache) {
		mKernel.setResolutionCache(aCache);
		mKernel.addConfigurationListener(aCache);
		return aCache;
	}

	private ResolutionCache resolutionCache(String... aConfiguration) {
		return register(new ResolutionCache(kernel(aConfiguration)));
	}

	private void issue(String aIdentifier) throws Exception {
		NKFRequestContextImpl context = new NKFRequestContextImpl(mKernel, null, mScope, null, null);
		context.issueRequest(context.createRequest(aIdentifier));
	}

	private static NKFRequestImpl request(String aIdentifier, IRequestScopeLevel aScope) {
		return new NKFRequestImpl(aIdentifier, aScope);
	}

	/**
	 * A hit is expected to hold the resolution at index 0 and the level count at index 1; a miss
	 * is null.
	 */
	private static Object[] get(IResolutionCache aCache, NKFRequestImpl aRequest) {
		return aCache.getResolution(aRequest.getKernelRequest(aRequest.getRequestScope()));
	}

	private void checkHitsAndMisses(IResolutionCache aCache, Callable<String> aDump) throws Exception {
		issue("active:x");

		// the same spaces down to the level that resolved it: a hit, one level down
		Object[] hit = get(aCache, request("active:x", level(mTop, level(mBottom, level(new SimpleSpaceImpl(), null)))));
		assertEquals(1, hit[1]);
		assertSame(mEndpoint, ((IResolution)hit[0]).getEndpoint());

		// Misses are expected for another top space, another second space, verb 2 and a String
		// representation class.
		assertNull(get(aCache, request("active:x", level(new SimpleSpaceImpl(), level(mBottom, null)))));
		assertNull(get(aCache, request("active:x", level(mTop, level(new SimpleSpaceImpl(), null)))));
		NKFRequestImpl sink = request("active:x", mScope);
		sink.setVerb(2);
		assertNull(get(aCache, sink));
		NKFRequestImpl string = request("active:x", mScope);
		string.setRepresentationClass(String.class);
		assertNull(get(aCache, string));

		NKFRequestImpl transrept = request("active:y", mScope);
		transrept.setVerb(32);
		// A resolution stored for verb 32 is expected never to be returned.
		aCache.putResolution(transrept.getKernelRequest(mScope), 1, (IResolution)hit[0]);
		assertNull(get(aCache, transrept));

		// Seven gets: one by the kernel while issuing, then six here, with one hit. A size of 1
		// shows that the verb-32 put added nothing.
		assertTrue(aDump.call(), aDump.call().startsWith("<cache><gets>7</gets><hits>1</hits><size>1</size>"));
	}

	@Test
	public void resolutionCacheAnswersEqualRequestsOnly() throws Exception {
		ResolutionCache cache = resolutionCache();
		checkHitsAndMisses(cache, cache::dumpXML);
	}

	@Test
	public void resolutionCache2AnswersEqualRequestsOnly() throws Exception {
		ResolutionCache2 cache = register(new ResolutionCache2(kernel()));
		checkHitsAndMisses(cache, cache::dumpXML);
	}

	/** @return how often a lookup on another thread missed an entry while many others were stored */
	private int missesWhileStoring(IResolutionCache aCache) throws Exception {
		issue("active:x");
		NKFRequestImpl request = request("active:x", mScope);
		IResolution resolution = (IResolution)get(aCache, request)[0];
		AtomicInteger misses = new AtomicInteger();
		AtomicBoolean storing = new AtomicBoolean(true);
		// Loops on another thread until storing stops, counting each lookup of the already cached
		// request that comes back empty.
		Thread lookups = new Thread(() -> {
			while (storing.get()) {
				if (get(aCache, request) == null) {
					misses.incrementAndGet();
				}
			}
		});
		lookups.start();
		for (int i = 0; i < 50000; i++) {
			aCache.putResolution(request("active:" + i, mScope).getKernelRequest(mScope), 1, resolution);
		}
		storing.set(false);
		lookups.join();
		return misses.get();
	}

	@Test
	public void lookupsOnOtherThreadsFindStoredEntries() throws Exception {
		// The size of one million keeps the 50000 puts from evicting the watched entry.
		assertEquals(0, missesWhileStoring(resolutionCache("se.resolutioncache.size", "1000000")));
		assertEquals(0, missesWhileStoring(register(new ResolutionCache2(kernel("se.resolutioncache.size", "1000000")))));
	}

	@Test
	public void purgeDropsEntriesNotUsedSinceTheThreshold() throws Exception {
		// Size 1 with a 60-second interval. After the sleeps, active:stale is the only entry not
		// used since the threshold, so the purge drops it and keeps active:used and active:new.
		ResolutionCache cache = resolutionCache("se.resolutioncache.size", "1", "se.resolutioncache.interval", "60000");
		issue("active:used");
		Thread.sleep(100);
		issue("active:stale");
		Thread.sleep(200);
		issue("active:used");
		issue("active:new");
		String dump = cache.dumpXML();
		assertTrue(dump, dump.contains("<id>active:used</id>") && dump.contains("<id>active:new</id>"));
		assertFalse(dump, dump.contains("active:stale"));

		// within the interval of the last purge the table only grows
		issue("active:more");
		// A third entry shows that the size limit of 1 is not enforced again before the interval
		// ends.
		assertTrue(cache.dumpXML().contains("<size>3</size>"));
	}

	@Test
	public void emergencyEmptiesTheTableAndStoresNothing() throws Exception {
		ResolutionCache cache = resolutionCache();
		issue("active:x");
		List<byte[]> heap = new ArrayList<byte[]>();
		// Adds 64 KiB arrays and collects after every 16 of them (1 MiB) until the tenured pool
		// stays above 90% of its maximum after a collection.
		while (!ConcurrentCache.getInstance().isEmergency()) {
			heap.add(new byte[1 << 16]);
			if (heap.size() % 16 == 0) {
				System.gc();
			}
		}
		issue("active:y");
		assertTrue(cache.dumpXML().contains("<size>0</size>"));
		heap = null;
		System.gc();
		issue("active:y");
		// Once the heap is released and collected, storing resumes.
		assertTrue(cache.dumpXML().contains("<size>1</size>"));
	}

	/** @return now less the time last used that a hit recorded */
	private long lruAfterAHit(String... aConfiguration) throws Exception {
		ResolutionCache cache = resolutionCache(aConfiguration);
		issue("active:x");
		issue("active:x");
		// Pulls the one lru value out of the dump.
		return Long.parseLong(cache.dumpXML().replaceAll(".*<lru>(-?\\d+)</lru>.*", "$1"));
	}

	@Test
	public void configurationSetsSizeAndTouchWithDefaults() throws Exception {
		long lru = lruAfterAHit();
		// The assertions expect the default touch to be about 1000 ms, and a touch of 5000 to push
		// the value about 5000 ms ahead.
		assertTrue(lru + "", lru <= -900 && lru >= -1000);
		lru = lruAfterAHit("se.resolutioncache.touch", "5000");
		assertTrue(lru + "", lru <= -4900 && lru >= -5000);

		ResolutionCache cache = resolutionCache("se.resolutioncache.size", "0");
		issue("active:x");
		// With size 0 the lookup is counted as a get, but nothing is stored.
		assertTrue(cache.dumpXML().contains("<gets>1</gets><hits>0</hits><size>0</size>"));
	}

	@Test
	public void dumpReportsEachEntryAndClearEmpties() throws Exception {
		ResolutionCache cache = resolutionCache();
		issue("active:a");
		issue("active:a");
		String dump = cache.dumpXML();
		// The scope lists only mTop and mBottom, the spaces down to the resolving level. The
		// lambda's class name contains "$", which would act as an anchor in the regex, so it is
		// escaped.
		assertTrue(dump, dump.matches("<cache><gets>2</gets><hits>1</hits><size>1</size><item><id>active:a</id><lru>-?\\d+</lru><scope>\\[" + mTop + ", " + mBottom
			+ "\\]</scope><transform>null</transform><endpoint>" + mEndpoint.getClass().getName().replace("$", "\\$") + "</endpoint></item></cache>"));
		cache.clear();
		assertTrue(cache.dumpXML().contains("<size>0</size>"));
	}
}
