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
			// Ids must rise strictly, even when many are made within the same millisecond.
			assertTrue(id > last);
			last = id;
			ids.add(id);
		}
		assertEquals(5000, ids.size());
		// ids carry their time in 10ms steps; a burst of ids may run ahead of the clock, never behind it
		long first = UniqueId.getTimeFromId(ids.stream().min(Long::compare).get());
		// The 10 ms below covers rounding down to a step. The minute above allows a burst that
		// runs ahead of the clock.
		assertTrue(first >= before - 10 && first < System.currentTimeMillis() + 60_000, "time from id " + first + " vs " + before);

		UniqueTimestamp stamps = new UniqueTimestamp();
		long previous = stamps.getNextTimestamp();
		for (int i = 0; i < 1000; i++) {
			long next = stamps.getNextTimestamp();
			assertTrue(next > previous);
			previous = next;
		}
	}
}
