/*
 * Compares three bounded maps of capacity 2 by putting a third key after the first key has been
 * read. LRUMap evicts by last access, LRICache by insertion order, and SizedMap keeps its size at
 * the bound.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LRUMapTest {

	@Test
	void boundedMapsDropTheLeastRecentlyUsedOrTheOldestItem() {
		LRUMap<String, Integer> lru = new LRUMap<>(2);
		lru.put("a", 1);
		lru.put("b", 2);
		lru.get("a");
		lru.put("c", 3);
		// Reading "a" makes it the most recently used, so "b" is evicted when "c" arrives.
		assertEquals(List.of("a", "c"), List.copyOf(lru.keySet()), "b was least recently used");

		LRICache<String, Integer> lri = new LRICache<>(2);
		lri.put("a", 1);
		lri.put("b", 2);
		lri.get("a");
		lri.put("c", 3);
		assertEquals(List.of("b", "c"), List.copyOf(lri.keySet()), "a was least recently inserted");
		// With capacity 0, put still returns null rather than throwing.
		assertNull(new LRICache<String, Integer>(0).put("x", 1));

		SizedMap<String, Integer> sized = new SizedMap<>(2);
		sized.put("a", 1);
		sized.put("b", 2);
		sized.put("c", 3);
		assertFalse(sized.contains("a"));
		assertEquals(3, sized.get("c"));
		assertEquals(2, sized.size());
	}
}
