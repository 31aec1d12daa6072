/*
 * Checks timing helpers. TimeLimiter runs a call under a deadline and reports TimeoutException
 * when it runs out, and ThreadTimeout tests and applies such a deadline to a thread. OneWaySwitch
 * can be turned off once. KeyedLocker serialises holders of the same key only. AdaptiveThrottle
 * sleeps in proportion to the time since its last call, up to a cap.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.regex.InterruptibleCharSequence;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class TimeLimiterTest {

	@Test
	void limitsCallsLocksKeysAndSwitchesOnce() throws Exception {
		assertEquals(Optional.of(42), TimeLimiter.INSTANCE.call(() -> 42, 5, TimeUnit.SECONDS));
		// A null result comes back as an empty Optional, not as null.
		assertEquals(Optional.empty(), TimeLimiter.INSTANCE.call(() -> null, 5, TimeUnit.SECONDS));
		assertThrows(TimeoutException.class, () -> TimeLimiter.INSTANCE.call(() -> {
			Thread.sleep(60_000);
			return 1;
		}, 100, TimeUnit.MILLISECONDS));
		// Clears any interrupt the timeout left on this thread, so later sleeps do not throw
		// InterruptedException.
		Thread.interrupted();
		// a runaway regex over an interruptible sequence is stopped too
		Pattern runaway = Pattern.compile("(.*a){20}");
		// (.*a){20} over sixty a's and a final c can only fail after exhaustive backtracking, so
		// the match runs far past 100ms unless it is stopped.
		CharSequence input = new InterruptibleCharSequence("a".repeat(60) + "c");
		assertThrows(TimeoutException.class, () -> TimeLimiter.INSTANCE.call(() -> runaway.matcher(input).matches(), 100, TimeUnit.MILLISECONDS));
		Thread.interrupted();
		assertThrows(IllegalArgumentException.class, () -> TimeLimiter.INSTANCE.call(() -> 1, -1, TimeUnit.SECONDS));
		// a call that fails is no longer timed: its thread is not interrupted afterwards
		assertThrows(java.io.IOException.class, () -> TimeLimiter.INSTANCE.call(() -> {
			throw new java.io.IOException("failed");
		}, 50, TimeUnit.MILLISECONDS));
		// Sleeps well past the 50ms deadline, so any late interrupt would already have arrived
		// before the check.
		Thread.sleep(800);
		assertFalse(Thread.currentThread().isInterrupted());

		// A 0ms limit is already exceeded after the 5ms sleep; timeout() interrupts the given
		// thread, and Thread.interrupted both reports and clears that flag.
		ThreadTimeout timeout = ThreadTimeout.of(Thread.currentThread(), 0, TimeUnit.MILLISECONDS);
		Thread.sleep(5);
		assertTrue(timeout.timeoutExceeded());
		timeout.timeout();
		assertTrue(Thread.interrupted());

		OneWaySwitch onOff = new OneWaySwitch();
		assertTrue(onOff.isOn());
		// The first turnOff reports the change, and the second returns false because the switch is
		// already off.
		assertTrue(onOff.turnOff());
		assertFalse(onOff.turnOff());
		assertTrue(onOff.isOff());
	}

	@Test
	void keyedLockerSerialisesOneKeyOnly() throws Exception {
		KeyedLocker<String> locker = new KeyedLocker<>();
		AtomicBoolean otherKeyDone = new AtomicBoolean();
		CountDownLatch sameKeyDone = new CountDownLatch(1);
		// While plan-1 is held, another thread locks plan-2 at once, but a third thread waiting
		// for plan-1 cannot count down within 200ms. It gets in only after the try block releases
		// the lock.
		try (AcquiredLock held = locker.lock("plan-1")) {
			Thread other = new Thread(() -> {
				try (AcquiredLock l = locker.lock("plan-2")) {
					otherKeyDone.set(true);
				}
			});
			other.start();
			other.join(10_000);
			assertTrue(otherKeyDone.get());
			new Thread(() -> {
				try (AcquiredLock l = locker.lock("plan-1")) {
					sameKeyDone.countDown();
				}
			}).start();
			assertFalse(sameKeyDone.await(200, TimeUnit.MILLISECONDS));
		}
		assertTrue(sameKeyDone.await(10, TimeUnit.SECONDS));
	}

	@Test
	void adaptiveThrottleSleepsInProportionUpToItsCap() throws Exception {
		AdaptiveThrottle throttle = AdaptiveThrottle.buildThrottle("test", 2.0, 100L);
		Thread.sleep(30);
		long start = System.nanoTime();
		long slept = throttle.throttle();
		// With a ratio of 2.0 and about 30ms since the throttle was built, the sleep is about
		// 60ms, and the 100ms cap bounds it.
		assertTrue(slept >= 60 && slept <= 100, "slept " + slept);
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= slept - 1);
		Thread.sleep(300);
		// 300ms since the last call at ratio 2 would be 600ms, so the cap of 100 applies.
		assertEquals(100, throttle.throttle());
		// A ratio of 0 never sleeps.
		assertEquals(0, AdaptiveThrottle.buildThrottle("none", 0.0).throttle());
		assertThrows(IllegalArgumentException.class, () -> AdaptiveThrottle.buildThrottle(""));
		assertThrows(IllegalArgumentException.class, () -> AdaptiveThrottle.buildThrottle("t", -1.0));
		// An empty name, a negative ratio and a zero fourth argument are each refused.
		assertThrows(IllegalArgumentException.class, () -> AdaptiveThrottle.buildThrottle("t", 1.0, 10L, 0));
	}
}
