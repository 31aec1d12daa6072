/*
 * Checks LongArray: values can be added and looked up, remove takes out every copy of a value,
 * removing an absent value is harmless, and the one-long constructor makes a one-element array.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LongArrayTest {

	@Test
	void valuesAreAddedAndEveryCopyOfARemovedValueGoes() {
		LongArray array = new LongArray(new long[0]);
		array.add(5);
		array.add(7);
		array.add(5);
		assertTrue(array.contains(7));
		// 5 was added twice, yet one remove leaves only 7.
		array.remove(5);
		assertArrayEquals(new long[] { 7 }, array.values());
		array.remove(7);
		assertFalse(array.contains(7));
		assertEquals(0, array.values().length);
		// 1 was never added; the call must not throw.
		array.remove(1);
		assertArrayEquals(new long[] { 3 }, new LongArray(3).values());
	}
}
