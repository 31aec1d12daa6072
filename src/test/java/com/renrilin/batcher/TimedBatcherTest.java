/*
 * Checks that the timed batcher hands a batch to its callback when the batch is full or when its
 * interval has passed. It also checks the relative-sized batch factory, which fills by total size
 * or by item count. Each callback copies the batch into a blocking queue so the test thread can
 * wait for deliveries, and all timers run on one scheduled thread.
 */
package com.renrilin.batcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.renrilin.queue.ISized;

class TimedBatcherTest {

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final BlockingQueue<List<Object>> delivered = new LinkedBlockingQueue<>();

	@AfterEach
	void stop() {
		// shutdownNow cancels pending interval timers so they cannot deliver into a later test.
		executor.shutdownNow();
	}

	private List<Object> next() throws InterruptedException {
		// Waits up to 10 seconds and returns null on timeout, which then fails the surrounding
		// assertEquals.
		return delivered.poll(10, TimeUnit.SECONDS);
	}

	@Test
	void aBatchIsDeliveredWhenFullAndWhenItsIntervalPasses() throws Exception {
		TimedBatcher<Object> full = new TimedBatcher<>(3, 60_000, executor, b -> delivered.add(List.copyOf(b.getBatchItems())));
		full.add("a");
		full.add("b");
		full.add("c");
		// The fourth item does not fit the full three-item batch, so "d" starts a new batch.
		full.add("d");
		assertEquals(List.of("a", "b", "c"), next());
		// With a 60-second interval the one-item batch is still held after 300 ms.
		assertNull(delivered.poll(300, TimeUnit.MILLISECONDS), "a partial batch waits for its interval");
		// Lowering the limit to 1 makes the waiting batch full, so "d" is delivered without
		// waiting for the interval.
		full.setMaxBatchSize(1);
		assertEquals(List.of("d"), next());

		TimedBatcher<Object> timed = new TimedBatcher<>(100, 200, executor, b -> delivered.add(List.copyOf(b.getBatchItems())));
		long start = System.nanoTime();
		timed.add("x");
		timed.add("y");
		assertEquals(List.of("x", "y"), next());
		// The 190 ms floor leaves 10 ms of slack below the 200 ms interval for timing jitter.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(190));
		timed.add("z");
		assertEquals(List.of("z"), next());
	}

	static class Chunk implements ISized {
		final int size;

		Chunk(int size) {
			this.size = size;
		}

		@Override
		public int size() {
			return size;
		}
	}

	@Test
	void relativeSizedBatchesFillBySizeOrByItemCount() throws Exception {
		// Limits are 10 for total size and 100 for item count. Sizes 4 and 4 make 8, which stays
		// under the size limit, and adding 5 makes 13, which delivers the three items.
		TimedBatcher<Object> bySize = new TimedBatcher<>(10, 100, 60_000, new RelativeSizedBatchFactory<>(), executor,
				b -> delivered.add(List.of(b.size(), b.numItems(), b.getBatchItems().size())));
		bySize.add(new Chunk(4));
		bySize.add(new Chunk(4));
		assertNull(delivered.poll(200, TimeUnit.MILLISECONDS));
		bySize.add(new Chunk(5));
		assertEquals(List.of(13, 3, 3), next());

		TimedBatcher<Object> byCount = new TimedBatcher<>(1000, 2, 60_000, new RelativeSizedBatchFactory<>(), executor,
				b -> delivered.add(List.of(b.size(), b.numItems(), b.getBatchItems().size())));
		byCount.add("plain");
		byCount.add(new Chunk(7));
		// Limits are 1000 for size and 2 for count, so two items deliver by count. The size is 8,
		// which is 7 from the chunk plus 1, so an item that is not ISized counts as size 1.
		assertEquals(List.of(8, 2, 2), next());
	}
}
