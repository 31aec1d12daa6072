package com.renrilin.utils;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;

/**
 * Represents a generic collection of data (objects) with some paging information. The paging info may be useful when passing data across a boundary eg, an API endpoint or
 * a client library.
 * <p>
 * Some notes on "page".
 * Some APIs/libraries prefer to use "number of pages" whereas others will use some sort of "offset" along with a page size. Typically, using an "offset" is the simplest/least
 * brittle way.
 * <pre>
 * {@code
 * // api/search/users?userNameContains=cis&offset=7&pageSize=2
 * [
 *   MockApiObject(userName=userxyz, userId=7)
 *   MockApiObject(userName=userabc, userId=8)
 * ]
 * }
 * </pre>
 * </p>
 * <p>
 * This class uses "pageNumber" and "lastPageNumber" to infer what an offset would be and what last page number might be. The main problem with passing around "offset" or
 * even "number of pages" is that this information is relative to the size of the data at a given point in time. For example, in the log below, if client a wanted "page 2" of
 * data with a page size of 2, they would be expecting to see userxyz and userabc in the response. But"page 2" for client b would include userabc and userpdq. Both representations
 * discussed above can cause confusion once there are changes to the underlying collection. This confusion may result in data being cut out of the response body for the
 * client. Typically, it is better/safer to use a cursor of some kind which is is stable across multiple requests, unlike paging information.
 * </p>
 *
 * <pre>
 * {@code
 * // api/search/users?userNameContains=cis&offset=0&pageSize=2
 * [
 *   MockApiObject(userName=userxyz, userId=1)
 *   MockApiObject(userName=userabc, userId=2)
 * ]
 * }
 * {@code
 * // api/search/users?userNameContains=cis&offset=0&pageSize=2
 * [
 *   MockApiObject(userName=userxyz, userId=1)
 *   MockApiObject(userName=extra, userId=2)
 *   MockApiObject(userName=userabc, userId=3)
 * ]
 * }
 * </pre>
 */
public class PagedCollection<T> {

	private final Collection<T> data;
	private final int offset;
	private final int pageSize;
	private final long totalCount;

	/**
	 * Constructs a collection object.
	 *
	 * @param data underlying data that this collection entity represents, cannot be null
	 * @param offset the "position" that the data is at in the overall sequence of data that could be queried.
	 * @param pageSize the number of objects to return per page.
	 * @param totalCount the total count of objects that could be queried for
	 * @throws IllegalArgumentException if offset <0, pageSize <= 0, or totalCount < 0, or the size of the collection is larger than the page
	 * @throws NullPointerException if data is null
	 */
	public PagedCollection(Collection<T> data, int offset, int pageSize, long totalCount) {
		Objects.requireNonNull(data, "collection cannot be null");
		Preconditions.checkArgument(offset >= 0, "offset must be greater than or equal to zero");
		Preconditions.checkArgument(pageSize > 0, "page size must be greater than zero");
		Preconditions.checkArgument(totalCount >= 0, "total count of objects must be greater than or equal to zero");
		// The page may be partly filled, for example the last page, but never holds more than
		// pageSize items.
		Preconditions.checkArgument(data.size() <= pageSize, "the size of the collection must be less than or equal to the page size");

		this.data = data;
		this.offset = offset;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
		// Runs after all fields are assigned because it reads them through the page getters.
		validatePageAndSizeOfCollection();
	}

	/**
	 * Reads siblings that are set and checks that the sizes will be appropriate
	 */
	private void validatePageAndSizeOfCollection() {
		int pageNumber = getPageNumber();
		long lastPage = getLastPageNumber();
		// A full page passes while it is not past the last page. A last or empty page passes
		// unless it is page 1 with fewer items than totalCount. Otherwise data must hold exactly
		// the remaining items. Example: offset 0, pageSize 5, totalCount 10 and 3 items gives page
		// 1 of 2 and is rejected. Offset 4, pageSize 2, totalCount 5 and 1 item gives page 3 of 3
		// and is accepted.
		if (((data.size() >= pageSize) && pageNumber <= lastPage) || ((pageNumber == lastPage || data.isEmpty()) && (pageNumber != 1 || data.size() == totalCount))
				|| data.size() == totalCount - offset) {
			return;
		} else {
			throw new IllegalArgumentException("invalid data size for size of collection");
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Page number represents relative offset based on page size and offset.
	 *
	 * @return the page number given the offset and page size
	 */
	public int getPageNumber() {
		if (pageSize > 0) {  // guard against infinity cases
			// Integer division; offset 7 with pageSize 2 gives page 4.
			return (offset / pageSize) + 1;
		}
		return 1;
	}

	/**
	 * The last page number is calculated by looking at the total size of the underlying collection of data and calculating the number of pages given the page size passed
	 * When constructing the object.
	 *
	 * @return the last page number of this collection. See note in class level java doc about the potential problems with using 'paging' information to create brittle APIs.
	 */
	public long getLastPageNumber() {
		if (totalCount > 0) { // guard against infinity cases
			// totalCount 5 with pageSize 2 gives (4 / 2) + 1 = 3. totalCount 0 reports a single
			// page.
			return ((totalCount - 1) / pageSize) + 1;
		}
		return 1;
	}

	public int getOffset() {
		return offset;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public Collection<T> getData() {
		return data;
	}
}
