/*
 * Checks PagedCollection's page arithmetic from items, offset, page size and total. The page
 * number follows from offset and page size, and the last page follows from total and page size.
 * The constructor refuses any item count that cannot fit those numbers.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class PagedCollectionTest {

	@Test
	void pagesKnowTheirNumberAndTheLastPage() {
		// Offset 2 with pages of 2 is page 2, and a total of 5 in pages of 2 needs 3 pages.
		PagedCollection<String> middle = new PagedCollection<>(List.of("c", "d"), 2, 2, 5);
		assertEquals(2, middle.getPageNumber());
		assertEquals(3, middle.getLastPageNumber());
		// Offset 4 is page 3; a single item is allowed here because it is the last of the 5.
		PagedCollection<String> last = new PagedCollection<>(List.of("e"), 4, 2, 5);
		assertEquals(3, last.getPageNumber());
		// an offset inside the first page, with the rest of the data
		assertEquals(1, new PagedCollection<>(List.of("b", "c", "d", "e"), 1, 10, 5).getPageNumber());
		// A total of 0 still reports 1 as the last page.
		assertEquals(1, new PagedCollection<>(List.of(), 0, 10, 0).getLastPageNumber());
	}

	@Test
	void shortPagesThatAreNotTheLastAndBadArgumentsAreRefused() {
		// One item at offset 0 with pages of 2 and a total of 5 is a short page before the end.
		assertThrows(IllegalArgumentException.class, () -> new PagedCollection<>(List.of("a"), 0, 2, 5));
		// One item at offset 0 with a total of 2 leaves a second item unaccounted for.
		assertThrows(IllegalArgumentException.class, () -> new PagedCollection<>(List.of("a"), 0, 5, 2));
		// Three items do not fit a page size of 2.
		assertThrows(IllegalArgumentException.class, () -> new PagedCollection<>(List.of("a", "b", "c"), 0, 2, 5));
		assertThrows(IllegalArgumentException.class, () -> new PagedCollection<>(List.of(), -1, 2, 5));
		assertThrows(NullPointerException.class, () -> new PagedCollection<String>(null, 0, 2, 5));
	}
}
