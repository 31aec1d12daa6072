/*
 * Checks OsDeltaList, which holds common additions and removals plus a separate DeltaList for each
 * Os. It also checks that a DeltaList copied from it gets its own lists.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class OsDeltaListTest {

	@Test
	void changesAreKeptPerOsAndCopiesAreIndependent() {
		DeltaList<String> common = new DeltaList<>();
		common.getAdditions().add("*.tmp");
		OsDeltaList<String> deltas = new OsDeltaList<>(common);
		deltas.getDeltaList(Os.Windows).getRemovals().add("C:/Temp");
		deltas.getDeltaList(Os.Linux).getAdditions().add("/tmp");

		assertEquals(List.of("*.tmp"), deltas.getAdditions());
		assertEquals(List.of("C:/Temp"), deltas.getDeltaList(Os.Windows).getRemovals());
		assertEquals(List.of("/tmp"), deltas.getDeltaList(Os.Linux).getAdditions());
		assertTrue(deltas.getDeltaList(Os.Macintosh).getAdditions().isEmpty());
		// The key set is compared in exact order, so the map must iterate Windows, Linux,
		// Macintosh.
		assertEquals(List.of(Os.Windows, Os.Linux, Os.Macintosh), List.copyOf(deltas.getOsDeltaLists().keySet()));

		DeltaList<String> copy = new DeltaList<>(deltas);
		copy.getAdditions().add("*.bak");
		// Adding to the copy leaves the original's additions unchanged, so the copy does not share
		// its list with its source.
		assertEquals(List.of("*.tmp"), deltas.getAdditions());
	}
}
