/*
 * Checks the static SystemWatcher, which runs registered ISystemCheck objects again and again. A
 * check stays registered while performCheck returns true and is dropped when it returns false or
 * throws, and a check whose delay has not passed is not run. CountingCheck counts its runs and
 * returns false on the run given by times. Because the watcher is shared, the test shortens its
 * check delay and sets it to 60_000 in finally.
 */
package com.renrilin.watcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class SystemWatcherTest {

	/** Runs a given number of times, rescheduling itself until then. */
	static class CountingCheck implements ISystemCheck {
		final AtomicInteger runs = new AtomicInteger();
		final long delay;
		final int times;

		CountingCheck(long delay, int times) {
			this.delay = delay;
			this.times = times;
		}

		@Override
		public long getDelay() {
			return delay;
		}

		@Override
		public boolean performCheck() {
			// With times 3, the runs return true, true, then false, which ends the check.
			return runs.incrementAndGet() < times;
		}
	}

	@Test
	void runsItsChecksUntilTheyStopReschedulingThemselves() throws Exception {
		CountingCheck thrice = new CountingCheck(0, 3);
		CountingCheck failing = new CountingCheck(0, 5) {
			@Override
			public boolean performCheck() {
				super.performCheck();
				throw new IllegalStateException("check failed");
			}
		};
		CountingCheck later = new CountingCheck(600_000, 1);
		CountingCheck removed = new CountingCheck(0, 1000);
		// Other checks may already be registered, so every count is taken relative to this one.
		int before = SystemWatcher.getNumChecks();
		SystemWatcher.setCheckDelay(20);
		try {
			SystemWatcher.addSystemCheck(later);
			SystemWatcher.addSystemCheck(failing);
			SystemWatcher.addSystemCheck(thrice);
			// Polls for up to 500 × 20ms = 10s until only the extra check is left.
			for (int i = 0; i < 500 && SystemWatcher.getNumChecks() > before + 1; i++) {
				Thread.sleep(20);
			}
			assertEquals(before + 1, SystemWatcher.getNumChecks()); // only the not yet due check is left
			assertEquals(3, thrice.runs.get());
			// The throw drops the check after its first run, although it would have asked for four
			// more.
			assertEquals(1, failing.runs.get());
			assertEquals(0, later.runs.get());

			SystemWatcher.addSystemCheck(removed);
			for (int i = 0; i < 500 && removed.runs.get() < 2; i++) {
				Thread.sleep(20);
			}
			SystemWatcher.removeSystemCheck(removed);
			SystemWatcher.removeSystemCheck(later);
			int runs = removed.runs.get();
			Thread.sleep(200);
			// One run already under way when the check was removed may still finish, so one extra
			// run is allowed.
			assertTrue(removed.runs.get() <= runs + 1);
			assertEquals(before, SystemWatcher.getNumChecks());
		} finally {
			SystemWatcher.setCheckDelay(60_000);
		}
	}
}
