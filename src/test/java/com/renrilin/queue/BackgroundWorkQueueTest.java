/*
 * Checks BackgroundWorkQueue. Enqueued work runs on worker threads named after the queue, and
 * invalid work is skipped. Waiting work runs by higher priority first, then in enqueue order. A
 * queue adds workers while all are busy, up to its maximum. Each Work blocks on a latch before
 * recording id@thread, so a test keeps workers busy until it counts the latch down.
 */
package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class BackgroundWorkQueueTest {

	static class Work extends ABackgroundWork {
		private final String id;
		private final int priority;
		private final boolean valid;
		private final List<String> done;
		private final CountDownLatch gate;

		Work(String id, int priority, boolean valid, List<String> done, CountDownLatch gate) {
			this.id = id;
			this.priority = priority;
			this.valid = valid;
			this.done = done;
			this.gate = gate;
		}

		@Override
		public void performWork() {
			try {
				// The 30 second limit keeps a latch that is never counted down from hanging the
				// worker forever.
				gate.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			done.add(id + "@" + Thread.currentThread().getName());
		}

		@Override
		public boolean isValid() { return valid; }

		@Override
		public int getPriority() { return priority; }

		@Override
		public String getId() { return id; }
	}

	@Test
	void runsWorkInTheBackgroundByPriorityThenAge() throws Exception {
		BackgroundWorkQueue queue = new BackgroundWorkQueue("test", 1);
		List<String> done = new CopyOnWriteArrayList<>();
		CountDownLatch gate = new CountDownLatch(1);
		// With a count of zero, await returns at once.
		CountDownLatch open = new CountDownLatch(0);
		queue.enqueue(new Work("blocker", 0, true, done, gate));
		// Waits until the blocker is running, so the following items queue up behind it.
		for (int i = 0; i < 200 && queue.getNumBusyWorkers() == 0; i++) {
			Thread.sleep(20);
		}
		queue.enqueue(new Work("low", 1, true, done, open));
		queue.enqueue(new Work("skipped", 9, false, done, open));
		queue.enqueue(new Work("high-1", 5, true, done, open));
		queue.enqueue(new Work("high-2", 5, true, done, open));
		assertTrue(done.isEmpty()); // enqueue did not run anything in this thread
		gate.countDown();
		for (int i = 0; i < 500 && done.size() < 4; i++) {
			Thread.sleep(20);
		}
		// high-1 and high-2 share priority 5 and run in enqueue order, before low at 1. skipped is
		// invalid and never runs.
		assertEquals(List.of("blocker", "high-1", "high-2", "low"), done.stream().map(s -> s.substring(0, s.indexOf('@'))).toList());
		assertTrue(done.get(0).contains("BWQ-test::"));
		queue.close();
		assertTrue(queue.isClosed());
		// Closing stops all workers.
		assertEquals(0, queue.getWorkerCount());
	}

	@Test
	void addsWorkersWhenAllAreBusyUpToTheMaximum() throws Exception {
		BackgroundWorkQueue queue = new BackgroundWorkQueue("grow", 1);
		assertThrows(RuntimeException.class, () -> queue.setMaxWorkers(0));
		queue.setMaxWorkers(2);
		List<String> done = new CopyOnWriteArrayList<>();
		CountDownLatch gate = new CountDownLatch(1);
		queue.enqueue(new Work("a", 0, true, done, gate));
		for (int i = 0; i < 200 && queue.getNumBusyWorkers() == 0; i++) {
			Thread.sleep(20);
		}
		queue.enqueue(new Work("b", 0, true, done, gate));
		// The only worker was busy, so enqueuing b added a second.
		assertEquals(2, queue.getWorkerCount());
		for (int i = 0; i < 200 && queue.getNumBusyWorkers() < 2; i++) {
			Thread.sleep(20);
		}
		queue.enqueue(new Work("c", 0, true, done, gate));
		// Both workers are busy but the maximum is 2, so c waits for one of them.
		assertEquals(2, queue.getWorkerCount());
		gate.countDown();
		for (int i = 0; i < 500 && done.size() < 3; i++) {
			Thread.sleep(20);
		}
		assertEquals(3, done.size());
		queue.close();
	}
}
