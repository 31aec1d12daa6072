/*
 * Checks Time's formatting, parsing and elapsed-time wording, its day cutting and counting, the
 * Weekday strings, and a Guava discrete domain for LocalDate. It also checks the adjustable clock:
 * setOffset and setNow only take effect when the c42.env property marks a non-production run, and
 * Time.sleep then advances a fixed clock instead of blocking. The clock test resets the clock and
 * restores the property in finally, so other tests see real time.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ContiguousSet;
import com.google.common.collect.Range;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class TimeTest {

	@Test
	void formatsParsesAndDescribesTimes() throws Exception {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		Date date = new Date(1_000_000_000_123L); // 2001-09-09 01:46:40.123 UTC
		// The one-field ISO form puts a colon before the milliseconds, while UTCTime uses a dot
		// and a trailing Z.
		assertEquals("2001-09-09T01:46:40:123", Time.getTimeString(date, Time.FORMAT_ISO_8601_ONE_FIELD, utc));
		assertEquals(date, Time.parseDateFromString(Time.getTimeString(date)));
		assertEquals("2001-09-09T01:46:40.123Z", UTCTime.formatAsString(date));

		// 59 seconds is worded as "less than a minute", and 90 minutes as "1.5 hours".
		assertEquals("less than a minute", Time.getElapsedTimeString(59_000));
		assertEquals("1 minute", Time.getElapsedTimeString(Time.MINUTE));
		assertEquals("1.5 hours", Time.getElapsedTimeString(90 * Time.MINUTE));
		// With true, two days and one minute prints as whole days only.
		assertEquals("2 days", Time.getElapsedTimeString(2 * Time.DAY + Time.MINUTE, true));
		assertEquals("1hr 2min", Time.getLoggingElapsedTimeShortString(Time.HOUR + 2 * Time.MINUTE + 5 * Time.SECOND));
		// Hours are not rolled into days: 26 hours stays "26h".
		assertEquals("26h:00m:05s", Time.getLoggingElapsedTimeMachineReadable(26 * Time.HOUR + 5 * Time.SECOND));
		assertEquals("2.5 sec", Time.getLoggingElapsedTimeLongString(2500));
		assertEquals("1 day 1 hour 1 minute 1 second 1 millisecond", TimeDuration.print(Time.DAY + Time.HOUR + Time.MINUTE + Time.SECOND + 1));
		// The result is the second argument minus the first: 0 − 25h gives −25.
		assertEquals(-25, new TimeDuration(25 * Time.HOUR, 0).toHours());
	}

	@Test
	void cutsDaysAndCountsThem() {
		Date noon = new GregorianCalendar(2024, Calendar.FEBRUARY, 28, 12, 30).getTime();
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 28).getTime(), Time.getDatePart(noon));
		// With false, the end of Feb 28 is the next midnight; 2024 is a leap year, so that is Feb
		// 29. With true, it is one millisecond earlier.
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), Time.getEndOfDayDatePart(noon, false));
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTimeInMillis() - 1, Time.getEndOfDayDatePart(noon, true).getTime());
		assertTrue(Time.isSameDay(noon, Time.getDatePart(noon)));
		// across a year end: Dec 30 .. Jan 2, both days counted
		assertEquals(4, Time.getLengthInDays(new GregorianCalendar(2023, Calendar.DECEMBER, 30).getTimeInMillis(),
				new GregorianCalendar(2024, Calendar.JANUARY, 2).getTimeInMillis()));

		assertEquals(Weekday.THURSDAY, Weekday.of(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime()));
		assertEquals(Weekday.SUNDAY, Weekday.SATURDAY.getTomorrow());
		// Week strings have seven places starting on Sunday, with a day letter for each day in the
		// set and an underscore otherwise; Thursday is H.
		assertEquals("_MTWHF_", Weekday.toWeekString(Weekday.WORKDAYS));
		assertEquals(EnumSet.of(Weekday.SUNDAY, Weekday.SATURDAY), Weekday.fromWeekString("S_____S"));
		// Only seven-place strings are accepted.
		assertThrows(RuntimeException.class, () -> Weekday.fromWeekString("SMT"));

		LocalDate start = LocalDate.of(2024, 2, 27);
		// The closed range Feb 27 to Mar 1, 2024 holds 4 days because it includes Feb 29.
		ContiguousSet<LocalDate> days = ContiguousSet.create(Range.closed(start, LocalDate.of(2024, 3, 1)), new LocalDateDomain());
		assertEquals(4, days.size());
		assertEquals(LocalDate.of(2024, 2, 29), days.asList().get(2));
	}

	@Test
	void clockIsFixedOnlyOutsideProduction() throws Exception {
		long real = System.currentTimeMillis();
		Time.setOffset(Duration.ofDays(30)); // production: refused
		// isNow stays true and the clock stays within an hour of real time, so the offset was not
		// applied.
		assertTrue(Time.isNow());
		assertTrue(Math.abs(Time.getNowInMillis() - real) < Time.HOUR);

		String env = System.getProperty("c42.env");
		// The old value is kept so that finally can restore it.
		System.setProperty("c42.env", "junit");
		try {
			Time.setOffset(Duration.ofDays(30));
			// A 30-day offset moves now by 30 × Time.DAY, checked within an hour.
			assertTrue(Math.abs(Time.getNowInMillis() - real - 30 * Time.DAY) < Time.HOUR);

			Date fixed = new GregorianCalendar(2030, Calendar.JANUARY, 1, 8, 0).getTime();
			Time.setNow(fixed);
			assertEquals(fixed, Time.getNow());
			Stopwatch watch = new Stopwatch();
			Time.sleep(65_000); // advances the fixed clock instead of sleeping
			// Stopwatch reads Time's clock, so the 65s advance shows as exactly 65000ms and "1min
			// 5sec".
			assertEquals(65_000, watch.stop());
			assertEquals("1min 5sec", watch.toString());
			// UTCTime reads the same fixed clock.
			assertEquals(fixed.getTime() + 65_000, UTCTime.getDateTime().getMillis());
		} finally {
			Time.resetNow();
			SystemProperties.setProperty("c42.env", env);
		}
		assertTrue(Time.isNow());
	}
}
