/*
 * Checks the representation cache's keys and items. Each item comes from a real kernel response
 * issued in a two-level scope, with mTop above mBottom. A Key pairs a scope, a depth and an item,
 * and a GetKey, built from a bare kernel request, is compared against it. The tests cover key
 * equality by request, scope depth and user metadata, expiry when a space is decommissioned, and
 * how update ranks items and makes them soft.
 */
package com.teldafen.dorvitor.cache.se.representation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.ReferenceQueue;
import java.util.Properties;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFRequestContextImpl;
import org.dorvitor.layer0.nkf.NKFRequestImpl;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.urii.impl.SimpleSpaceImpl;
import org.junit.Test;

public class KeyTest {
	private final SimpleSpaceImpl mTop = new SimpleSpaceImpl();

	/**
	 * Answers every active: identifier with the identifier itself and copies the request's flavour
	 * header onto the response. active:expired also gets expiry 0.
	 */
	private final SimpleSpaceImpl mBottom = new SimpleSpaceImpl().addEndpoint("active:.*", (aElementId, aContext) -> {
		INKFResponse response = aContext.createResponseFrom(aElementId);
		response.setHeader("flavour", aContext.getThisRequest().getHeaderValue("flavour"));
		if (aElementId.equals("active:expired")) {
			response.setExpiry(0);
		}
	});

	/**
	 * Depth 0 covers only mTop; depth 1 covers mTop and mBottom.
	 */
	private final IRequestScopeLevel mScope = RequestScopeLevelImpl.createDurableScopeLevel(mTop, RequestScopeLevelImpl.createDurableScopeLevel(mBottom, null));

	private final ReferenceQueue mQueue = new ReferenceQueue();

	/** @return the item the representation cache would keep for the kernel's response */
	private Item item(String aIdentifier, Object aFlavour) throws Exception {
		// Each item uses a fresh kernel; the cast gives the internal response meta that Item
		// needs.
		NKFRequestContextImpl context = new NKFRequestContextImpl(new Kernel(new Properties()), null, mScope, null, null);
		INKFRequest request = context.createRequest(aIdentifier);
		request.setHeader("flavour", aFlavour);
		IInternalResponseMeta meta = (IInternalResponseMeta)context.issueRequestForResponse(request);
		return new Item(aIdentifier, CharSequence.class, meta, new SimpleIdentifierImpl(aIdentifier), 1, mQueue);
	}

	/**
	 * Builds the lookup key from a kernel request with only the scope, representation class and
	 * verb varied.
	 */
	private static GetKey getKey(IRequestScopeLevel aScope, Class aClass, int aVerb) {
		NKFRequestImpl request = new NKFRequestImpl("active:x", aScope);
		request.setRepresentationClass(aClass);
		request.setVerb(aVerb);
		return new GetKey(request.getKernelRequest(aScope));
	}

	@Test
	public void getKeyFindsTheKeyOfTheSameRequest() throws Exception {
		// The assertions expect a String request to match the CharSequence item while an Integer
		// request does not. A different verb, or a different space at depth 1, also fails to
		// match.
		Key key = new Key(mScope, 1, item("active:x", null));
		assertTrue(getKey(mScope, CharSequence.class, 1).equals(key));
		assertFalse(getKey(mScope, Integer.class, 1).equals(key));
		assertFalse(getKey(mScope, String.class, 2).equals(key));
		IRequestScopeLevel other = RequestScopeLevelImpl.createDurableScopeLevel(mTop, RequestScopeLevelImpl.createDurableScopeLevel(new SimpleSpaceImpl(), null));
		assertFalse(getKey(other, String.class, 1).equals(key));
		// a key of depth 0 looks at the top level only
		assertTrue(getKey(other, String.class, 1).equals(new Key(mScope, 0, key.getItem())));
	}

	@Test
	public void keysNeedEqualUserMetadata() throws Exception {
		Key key = new Key(mScope, 1, item("active:x", "oat"));
		// Keys are expected to be equal only when the identifier and the flavour metadata copied
		// from the request both agree.
		assertEquals(key, new Key(mScope, 1, item("active:x", "oat")));
		assertNotEquals(key, new Key(mScope, 1, item("active:x", "rye")));
		assertNotEquals(key, new Key(mScope, 1, item("active:y", "oat")));
	}

	@Test
	public void keyExpiresWithASpaceInItsDepth() throws Exception {
		Key top = new Key(mScope, 0, item("active:x", null));
		Key both = new Key(mScope, 1, top.getItem());
		// Decommissioning mBottom expires only the key whose depth reaches that space.
		mBottom.decommission();
		assertFalse(top.isExpired());
		assertTrue(both.isExpired());
	}

	@Test
	public void updateRanksByAgeOverCostAndUse() throws Exception {
		Item expired = item("active:expired", null);
		// An already expired item fails update and takes the expired index.
		assertFalse(expired.update(System.currentTimeMillis(), 1000));
		assertEquals(Item.EXPIRED_INDEX, expired.getCacheIndex());

		Item once = item("active:once", null);
		Item often = item("active:often", null);
		often.increment();
		often.increment();
		long now = once.lastTouched() + 600;
		assertTrue(once.update(now, 1000));
		assertTrue(often.update(often.lastTouched() + 600, 1000));
		// The index is age divided by (total cost / 128 + 1) in integer arithmetic. For example,
		// an age of 600 with cost 0 gives 600, and with cost 256 gives 600 / 3 = 200.
		assertEquals(600 / (once.getMeta().getTotalCost() / 128 + 1), once.getCacheIndex());
		// Two extra increments rank the often-used item ahead of the one used once at the same
		// age.
		assertTrue(often.compareTo(once) < 0);
		assertFalse(once.isSoft());

		// past the soft threshold only the soft reference is kept
		assertTrue(once.update(now, 100));
		assertTrue(once.isSoft());
		assertSame("active:once", once.getRepresentation());
		once.setDead();
		assertFalse(once.update(now, 100));
		assertNull(once.getRepresentation());
	}
}
