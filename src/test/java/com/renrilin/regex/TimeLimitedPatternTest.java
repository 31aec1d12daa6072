/*
 * Exercises TimeLimitedPattern matching. A case-insensitive pattern matches ordinary input. A
 * heavily backtracking pattern with a 300 ms limit throws TimeoutException well within ten
 * seconds, does not leave the caller's interrupt flag set, and can still match afterwards. A
 * second test supplies its own ITimeLimiter to check that the timeout is passed through and that a
 * limiter failure becomes false.
 */
package com.renrilin.regex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import com.renrilin.utils.ITimeLimiter;

class TimeLimitedPatternTest {

	@Test
	void matchesNormalInputAndGivesUpOnARunawayPattern() throws Exception {
		TimeLimitedPattern email = TimeLimitedPattern.compile("[a-z]+@[a-z]+\\.com", TimeLimitedPattern.CASE_INSENSITIVE);
		assertTrue(email.matches("Joe@Example.COM"));
		assertFalse(email.matches("joe@example.org"));

		// The third argument is the limit in milliseconds. (.*a){20} against forty a's and a
		// trailing b tries a huge number of ways to split the input before it fails, so only the
		// time limit ends the match.
		TimeLimitedPattern runaway = TimeLimitedPattern.compile("(.*a){20}", 0, 300);
		long start = System.nanoTime();
		assertThrows(TimeoutException.class, () -> runaway.matches("a".repeat(40) + "b"));
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
		assertFalse(Thread.currentThread().isInterrupted(), "the interrupt that stopped the match is cleared");
		// Reusing the same pattern object after the timeout shows that a timed-out match leaves it
		// usable.
		assertTrue(runaway.matches("a".repeat(20)));
	}

	@Test
	void aMatchThatFailsOtherwiseIsFalseAndTheLimiterDecidesTheTimeout() throws Exception {
		// The third argument replaces the limiter; 1234 ms reaches it as a timeout and unit, which
		// the limiter converts back to check.
		TimeLimitedPattern custom = TimeLimitedPattern.compile("x+", 1234, new ITimeLimiter() {
			@Override
			public <T> Optional<T> call(Callable<T> callable, long timeout, TimeUnit unit) {
				assertEquals(1234, unit.toMillis(timeout));
				throw new IllegalStateException("limiter failed");
			}
		});
		// The limiter throws instead of returning, and matches is expected to report false rather
		// than pass the exception on.
		assertFalse(custom.matches("xxx"));
		assertEquals(1234, custom.getTimeout());
	}
}
