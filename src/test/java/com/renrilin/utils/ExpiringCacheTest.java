/*
 * Exercises the shared ExpiringCache singleton, where each named cache holds keys whose values
 * expire at a given time. A lookup after that time gives null, and a ClearCacheTask run removes
 * expired entries and notifies items that implement IExpiringCacheItem. Each test builds its cache
 * name from System.nanoTime, so entries other tests leave in the singleton cannot collide.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExpiringCacheTest {

	@Test
	void entriesAreFoundUntilTheyExpireAndCachesAreSeparate() throws Exception {
		ExpiringCache cache = ExpiringCache.getInstance();
		String name = "ExpiringCacheTest-" + System.nanoTime();
		cache.put(name, "fresh", "value");
		cache.put(name, "stale", "old", System.currentTimeMillis() - 1);
		assertEquals("value", cache.<String> get(name, "fresh"));
		assertNull(cache.get(name, "stale"));
		assertNull(cache.get(name + "-other", "fresh"));
		// The stale entry still counts: expiry hides it from get but does not remove it, so size
		// is 2.
		assertEquals(2, cache.size(name));

		cache.remove(name, "fresh");
		assertNull(cache.get(name, "fresh"));
		cache.clear(name);
		assertEquals(0, cache.size(name));
		assertThrows(InvalidEntryException.class, () -> cache.put(name, "nothing", null));
	}

	@Test
	void theCleanupTaskDropsExpiredEntriesAndTellsThem() throws Exception {
		ExpiringCache cache = ExpiringCache.getInstance();
		String name = "ExpiringCacheTest-" + System.nanoTime();
		boolean[] told = new boolean[1];
		IExpiringCacheItem item = () -> told[0] = true;
		cache.put(name, "gone", item, System.currentTimeMillis() - 1);
		cache.put(name, "kept", "value", System.currentTimeMillis() + 60_000);
		// ClearCacheTask is an inner class, so it is built from the cache instance; calling run
		// directly means no schedule has to be waited on.
		cache.new ClearCacheTask().run();
		assertTrue(told[0]);
		assertEquals(1, cache.size(name));
		assertTrue(cache.getAllKeys(name).contains("kept"));
	}
}
