/*
 * Tests Pool's checkout and checkin: distinct items, a timed-out checkout once a bounded pool is
 * empty, a blocked checkout woken by a checkin, copy growth when unbounded, and counts surviving
 * concurrent use.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.renrilin.lang.ThreadUtils;

class PoolTest {

	static class Item implements Pool.Poolable {
		/**
		 * Static, so the count carries over between tests; callers compare against a snapshot
		 * instead of zero.
		 */
		static final AtomicInteger copies = new AtomicInteger();

		@Override
		public Object getCopy() {
			copies.incrementAndGet();
			return new Item();
		}
	}

	@Test
	void itemsAreCheckedOutAndInAndAFullPoolTimesOut() throws Exception {
		Pool pool = new Pool(new Item(), 1, 2);
		Object first = pool.checkout();
		Object second = pool.checkout();
		assertNotSame(first, second);
		assertThrows(Pool.TimeoutException.class, () -> pool.checkout(100));

		Thread returner = new Thread(() -> {
			ThreadUtils.delay(200);
			pool.checkin((Pool.Poolable) first);
		});
		returner.start();
		// The checkin comes after 200 ms, well inside the 10 s wait, so this checkout blocks and
		// then gets that same item.
		assertSame(first, pool.checkout(10_000), "a waiting checkout gets the returned item");
		returner.join();

		Pool unbounded = new Pool(new Item());
		int before = Item.copies.get();
		for (int i = 0; i < 5; i++) {
			assertNotNull(unbounded.checkout());
		}
		assertEquals(before + 3, Item.copies.get(), "an unbounded pool grows one copy at a time");
	}

	@Test
	void concurrentCheckinsLoseNoItemAndNoCount() throws Exception {
		Pool pool = new Pool(new Item(), 1, 4);
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 100_000; i++) {
					pool.checkin((Pool.Poolable) pool.checkout(1000));
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// After 400,000 concurrent checkout and checkin pairs, the pool must still hand out four
		// items, its constructed maximum.
		for (int i = 0; i < 4; i++) {
			assertNotNull(pool.checkout(1000), "the pool still reaches its maximum size");
		}
	}
}
