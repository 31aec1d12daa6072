package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class UniqueIdTest {

	@Test
	void idsAreUniqueIncreasingAndCarryTheirTime() {
		long before = System.currentTimeMillis();
		Set<Long> ids = new HashSet<>();
		long last = 0;
		for (int i = 0; i < 5000; i++) {
			long id = UniqueId.generateId();
			assertTrue(id > last);
			last = id;
			ids.add(id);
		}
		assertEquals(5000, ids.size());
		long first = UniqueId.getTimeFromId(ids.stream().min(Long::compare).get());
		assertTrue(Math.abs(first - before) < 1000, "time from id " + first + " vs " + before);

		UniqueTimestamp stamps = new UniqueTimestamp();
		long previous = stamps.getNextTimestamp();
		for (int i = 0; i < 1000; i++) {
			long next = stamps.getNextTimestamp();
			assertTrue(next > previous);
			previous = next;
		}
	}
}
