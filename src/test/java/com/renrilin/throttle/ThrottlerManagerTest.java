/*
 * Checks how ThrottlerManager paces busy threads. Each instance's throttle() pauses its caller so
 * that it works only its priority's share of each cycle, here 1000 ms. The helper busy-loops for a
 * set amount of unpaused time and reports the longest single pause. Priority 100, or a supplier
 * returning false, means no pauses; setPriority reaches instances already handed out and is capped
 * at 100; a cycle under 1000 ms is refused.
 */
package com.renrilin.throttle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ThrottlerManagerTest {

	/** Works for the given time (pauses not counted), calling throttle() as a busy loop would; returns the longest pause. */
	private static long longestPause(IThrottlerInstance throttler, long millis) {
		long longest = 0;
		// The loop ends after this much working time, measured on the monotonic nanoTime clock.
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		while (System.nanoTime() < end) {
			long before = System.nanoTime();
			throttler.throttle();
			long paused = System.nanoTime() - before;
			longest = Math.max(longest, paused);
			// Pauses over 5 ms push the end back so that they do not count as work; shorter
			// returns count as work time.
			if (paused > TimeUnit.MILLISECONDS.toNanos(5)) {
				end += paused;
			}
		}
		return TimeUnit.NANOSECONDS.toMillis(longest);
	}

	@Test
	void aBusyThreadIsPausedForTheRestOfEachCycle() {
		ThrottlerManager manager = new ThrottlerManager(1000);
		manager.setPriority(70);
		IThrottlerInstance throttler = manager.getInstance();
		assertEquals(70, throttler.getPriority());
		long paused = longestPause(throttler, 800);
		// At priority 70, a 1000 ms cycle allows 700 ms of work, so a pause of about 300 ms is
		// expected; 290 leaves slack for timer granularity.
		assertTrue(paused >= 290 && paused < 2000, "paused " + paused + " ms");
	}

	@Test
	void fullPriorityAndASwitchedOffSupplierNeverPause() {
		ThrottlerManager manager = new ThrottlerManager(1000);
		manager.setPriority(10);
		AtomicBoolean on = new AtomicBoolean(false);
		// Both instances come from one manager, so both follow its priority.
		IThrottlerInstance switched = manager.getInstance(on::get);
		IThrottlerInstance plain = manager.getInstance();
		// Priority 10 would pause about 900 ms of each cycle, so a longest pause under 500 ms
		// shows that the false supplier turned throttling off.
		assertTrue(longestPause(switched, 300) < 500);

		manager.setPriority(500);
		// 500 is capped to 100, and the instance obtained earlier sees the new value.
		assertEquals(100, plain.getPriority(), "priority changes reach existing instances, bounded to 100");
		assertTrue(longestPause(plain, 300) < 500);
		// Cycles shorter than 1000 ms are refused.
		assertThrows(IllegalArgumentException.class, () -> new ThrottlerManager(999));
	}
}
