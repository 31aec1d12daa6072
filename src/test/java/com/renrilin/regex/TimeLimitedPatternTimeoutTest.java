/*
 * Checks where TimeLimitedPattern's default timeout comes from, and that it is read at each
 * getTimeout call: a pattern compiled before the property is set still sees the new value. An
 * explicit timeout given to compile takes precedence, and a value that is not a number throws
 * IllegalArgumentException. Clearing both system properties after each test stops values leaking
 * into the next one.
 */
package com.renrilin.regex;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.test.TestProperty;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The default match timeout is a @Property: its system property, else the annotation's default. */
class TimeLimitedPatternTimeoutTest {

	private static final String TIMEOUT = "c42.utils.regex.time.limit.ms.default";
	private static final String QUARANTINED = "c42.test.includeQuarantinedTests";

	@AfterEach
	void clear() {
		System.clearProperty(TIMEOUT);
		System.clearProperty(QUARANTINED);
	}

	@Test
	void defaultTimeoutComesFromTheSystemPropertyElseTheAnnotation() throws Exception {
		TimeLimitedPattern pattern = TimeLimitedPattern.compile("(.*a){20}");
		// The @Property exposes the system property name it reads.
		assertEquals(TIMEOUT, TimeLimitedPattern.DEFAULT_TIMEOUT_MS.getPropertyName());
		assertEquals(10_000, pattern.getTimeout());
		// The 10 000 ms default read in seconds gives 10, so getValue converts from milliseconds
		// to the requested unit.
		assertEquals(10, TimeLimitedPattern.DEFAULT_TIMEOUT_MS.getValue(TimeUnit.SECONDS));

		// Surrounding spaces are expected to be trimmed: " 300 " gives 300.
		System.setProperty(TIMEOUT, " 300 ");
		assertEquals(300, pattern.getTimeout());
		// An explicit 50 ms passed to compile wins over the 300 set in the property.
		assertEquals(50, TimeLimitedPattern.compile("x", 0, 50).getTimeout());
		assertTrue(TimeLimitedPattern.compile("\\w+@\\w+\\.com").matches("ann@example.com"));
		long start = System.nanoTime();
		// Sixty a's and a '!' keep the pattern backtracking until the 300 ms limit now in force;
		// finishing in under 9 s shows that the 10 s default no longer applies.
		assertThrows(TimeoutException.class, () -> pattern.matches("a".repeat(60) + "!"));
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < 9_000);
		assertFalse(Thread.currentThread().isInterrupted());

		System.setProperty(TIMEOUT, "soon");
		assertThrows(IllegalArgumentException.class, pattern::getTimeout);
	}

	@Test
	void propertyDeclaredInAnInterface() {
		// With the property unset, the boolean falls back to false; "TRUE" in capitals then reads
		// as true.
		assertFalse(TestProperty.INCLUDE_QUARANTINED_TESTS.getValueAsPrimitive());
		System.setProperty(QUARANTINED, "TRUE");
		assertTrue(TestProperty.INCLUDE_QUARANTINED_TESTS.getValue());
	}
}
