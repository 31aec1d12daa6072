/*
 * Checks the AWorker lifecycle with a worker that counts rounds of doWork, waits up to a minute in
 * delay() until woken, and counts finish calls. A worker reports stopped until started, and run()
 * called outside its own thread does nothing. Once started, each wakeup lets another round run.
 * Both stop() and an exception that handleException declines end the loop, with finish called
 * once.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class AWorkerTest {

	/** Works once per wake-up; fails on the given round. */
	static class CountingWorker extends AWorker {
		final AtomicInteger rounds = new AtomicInteger();
		final AtomicInteger finished = new AtomicInteger();
		/**
		 * The round that throws; -1 never matches, so that worker never fails.
		 */
		final int failOn;

		CountingWorker(int failOn) {
			super("counting");
			this.failOn = failOn;
		}

		@Override
		protected void doWork() {
			if (rounds.incrementAndGet() == failOn) {
				throw new IllegalStateException("round " + failOn);
			}
		}

		@Override
		protected void delay() throws InterruptedException {
			// Rounds advance when this object's monitor is notified, which the test drives through
			// wakeup(), or after 60 s.
			synchronized (this) {
				wait(60_000);
			}
		}

		@Override
		protected void finish() {
			finished.incrementAndGet();
		}

		@Override
		protected boolean handleException(Throwable t) {
			// Returning false makes an exception from doWork end the worker, as the failing case
			// checks.
			return false;
		}
	}

	private static void wakeUntil(AWorker worker, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Retries wakeup every 20 ms for up to 10 s, since a wakeup sent before the worker is
		// waiting does nothing for that round.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			worker.wakeup();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void startsWakesAndStops() throws Exception {
		CountingWorker worker = new CountingWorker(-1);
		assertTrue(worker.isStopped());
		// Called on the test thread, run() is expected to return without doing a round.
		worker.run(); // not on its own thread: does nothing
		assertEquals(0, worker.rounds.get());
		worker.start(true);
		wakeUntil(worker, () -> worker.rounds.get() >= 1);
		assertTrue(worker.isRunning());
		assertFalse(worker.isStopped());
		wakeUntil(worker, () -> worker.rounds.get() >= 3);
		worker.stop();
		// Waking the worker after stop lets it leave delay() and notice the stop.
		wakeUntil(worker, worker::isStopped);
		worker.join();
		// finish ran exactly once for the whole run.
		assertEquals(1, worker.finished.get());
		assertFalse(worker.isRunning());

		CountingWorker failing = new CountingWorker(2);
		failing.start(true);
		wakeUntil(failing, () -> failing.finished.get() == 1);
		failing.join();
		// Round 2 threw, so no third round ran, and finish still ran once.
		assertEquals(2, failing.rounds.get());
		assertTrue(failing.isStopped());
	}
}
