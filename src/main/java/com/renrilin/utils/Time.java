package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Ticker;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Stack;
import java.util.TimeZone;

/**
 * A collection of time related utilities.
 *
 */
public class Time {
	private static final Logger log = LoggerFactory.getLogger(Time.class);
	public static final String FORMAT_ISO_8601_DATE = "yyyy-MM-dd";
	public static final String FORMAT_ISO_8601_DATETIME = "yyyy-MM-dd HH:mm";
	public static final String FORMAT_ISO_8601_LONG = "yyyy-MM-dd HH:mm:ss:SSS";
	public static final String FORMAT_ISO_8601_ONE_FIELD_SHORT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String FORMAT_ISO_8601_ONE_FIELD = "yyyy-MM-dd'T'HH:mm:ss:SSS";
	public static final String FORMAT_ISO_8601_ONE_FIELD_W_TZ = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";

	public static final long SECOND = 1000;
	public static final long MINUTE = SECOND * 60;
	public static final long HOUR = MINUTE * 60;
	public static final long DAY = HOUR * 24;
	public static final long WEEK = DAY * 7;
	public static final long YEAR = DAY * 365;

	public interface DurationLabelProperty {
		public static final String LESS_THAN_ONE_MINUTE = "<1min";
		public static final String MINUTE = "min";
		public static final String HOUR = "hr";
		public static final String DAY = "day";
		public static final String MONTH = "mon";
		public static final String YEAR = "yr";
		public static final String MINUTES = "mins";
		public static final String HOURS = "hrs";
		public static final String DAYS = "days";
		public static final String MONTHS = "mons";
		public static final String YEARS = "yrs";
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each call borrows an instance exclusively and hands
	 * it back afterwards. All access to the pool synchronizes on sdfPool.
	 */
	private final Stack<SimpleDateFormat> sdfPool;
	private int maxPoolSize = 10;
	/**
	 * Static fields are initialized in order, so self is built before defaultTz is assigned. The
	 * constructor must not use defaultTz.
	 */
	private static final Time self = new Time();
	/**
	 * Captured once when the class loads, so a later TimeZone.setDefault does not affect
	 * getTimeString. Calendar.getInstance and ZoneId.systemDefault, used elsewhere here, do follow
	 * the current default.
	 */
	private static final TimeZone defaultTz = TimeZone.getDefault();

	private Time() {
		sdfPool = new Stack<SimpleDateFormat>();
		init();
	}

	/**
	 * Sets the maximum size of the SDF pool and reinitializes the pool.
	 * 
	 * @param size the new maximum pool size, at least 1
	 */
	public static void setMaxPoolSize(int size) {
		if (size < 1) {
			throw new IllegalArgumentException("Time SDF pool must be at least 1!");
		}
		self.setPoolSize(size);
	}

	private void setPoolSize(int size) {
		// reinitializePool locks sdfPool again. Java monitors are reentrant, so this nesting does
		// not block.
		synchronized (sdfPool) {
			maxPoolSize = size;
			reinitializePool();
		}
	}

	/**
	 * Initializes the SDF pool.
	 */
	public static void reinitializePool() {
		synchronized (self.sdfPool) {
			// Instances borrowed at this moment are kept on return only while the refilled pool
			// has room.
			self.sdfPool.clear();
			self.init();
		}
	}

	private void init() {
		synchronized (sdfPool) {
			for (int i = 0; i < maxPoolSize; i++) {
				sdfPool.push(new SimpleDateFormat());
			}
		}
	}

	public static java.util.Date toDate(LocalDate localDate) {
		// Midnight is taken in the current system default zone.
		return java.util.Date.from(localDate.atStartOfDay(ZoneId.systemDefault())
		.toInstant());
	}

	public static java.util.Date toDate(LocalDateTime ldt) {
		// Convert local time into time zone time, then convert to UTC time
		ZonedDateTime zdt = ldt.atZone(ZoneId.systemDefault());
		java.util.Date date = java.util.Date.from(zdt.toInstant());
		return date;
	}

	/**
	 * A null date throws a NullPointerException.
	 */
	public static LocalDate toLocalDate(java.util.Date oldDate) {
		return java.time.Instant.ofEpochMilli(oldDate.getTime())
		.atZone(ZoneId.systemDefault())
		.toLocalDate();
	}

	/**
	 * Converts from epoch milliseconds to a LocalDateTime for the system default time zone.
	 * 
	 * @param millis the milliseconds to convert
	 * @return the local date time
	 */
	public static LocalDateTime toLocalDateTime(long millis) {
		Instant instant = Instant.ofEpochMilli(millis); // by definition in Instant "UNIX Epoch time" is UTC
		LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
		return ldt;
	}

	/**
	 * Converts a date to a LocalDateTime for the system default time zone.
	 * 
	 * @param date the date to convert
	 * @return the local date time, null if date is null
	 * @see Time#toLocalDateTime(long)
	 */
	public static LocalDateTime toLocalDateTime(java.util.Date date) {
		if (date == null) {
			return null;
		}
		return toLocalDateTime(date.getTime());
	}

	/**
	 * Gets the current date/time using the given format.
	 * 
	 * @return current date time as a string in the given format
	 */
	public static String getCurrentTimeString(final String format) {
		return getTimeString(getNow(), format);
	}

	/**
	 * Get a date in the specified format and the default time zone.
	 * 
	 * @param date the date to format
	 * @param format the format
	 * @return a formatted date
	 */
	public static String getTimeString(final Date date, final String format) {
		return getTimeString(date, format, defaultTz);
	}

	/**
	 * Get a date/time in the specified format.
	 * 
	 * @param date the date to format
	 * @param format the format
	 * @param timeZone the time zone to use
	 * @return a formatted date
	 */
	public static String getTimeString(final Date date, final String format, TimeZone timeZone) {
		String timeString = null;
		// Pattern and zone are set on every borrow, and the zone is put back to defaultTz before
		// the instance is returned. An exception from applyPattern or format skips returnSdf, so
		// that instance is dropped; getSdfInstance creates a new one whenever the pool is empty.
		SimpleDateFormat sdf = getSdfInstance();
		// adjust the time zone as required
		if (timeZone == null) {
			timeZone = defaultTz;
		}
		sdf.setTimeZone(timeZone);
		sdf.applyPattern(format);
		timeString = sdf.format(date).toString();
		sdf.setTimeZone(defaultTz);
		returnSdf(sdf);
		return timeString;
	}

	/**
	 * Gets a date in the default format for the specified long value.
	 * 
	 * @param timestamp the time in milliseconds; non-positive values are returned as the plain number
	 * @return a time string
	 */
	public static String getTimeString(long timestamp) {
		// Zero and negative values come back as the plain number, e.g. "0" or "-5".
		return timestamp > 0 ? getTimeString(new Date(timestamp)) : "" + timestamp;
	}

	/**
	 * Get a date in the default format.
	 * 
	 * @param date the date to format
	 * @return a formatted date as a string
	 */
	public static String getTimeString(final Date date) {
		return getTimeString(date, Time.FORMAT_ISO_8601_ONE_FIELD);
	}

	/**
	 * Parses a given string into a date using the default format.
	 * 
	 * @see #parseDateFromString(String, String)
	 */
	public static Date parseDateFromString(String dateAsString) throws ParseException {
		return parseDateFromString(Time.FORMAT_ISO_8601_ONE_FIELD, dateAsString);
	}

	/**
	 * Parses a given string into a date using the given date format.
	 * 
	 * @param format the String format used to parse
	 * @param dateAsString the String to parse, must be parsable by the given format
	 * @return the date
	 * @throws ParseException if the format is invalid or the given string could not not be parsed using the given format
	 */
	public static Date parseDateFromString(String format, String dateAsString) throws ParseException {
		Date date = null;
		SimpleDateFormat sdf = getSdfInstance();
		// The pooled instance parses in defaultTz and is lenient by default, so an out-of-range
		// field such as "25:00" rolls into the next day. parse(String) stops at the end of the
		// match and ignores trailing text.
		sdf.applyPattern(format);
		date = sdf.parse(dateAsString);
		returnSdf(sdf);
		return date;
	}

	/**
	 * Gets yesterday's date at 00:00:00:000
	 * 
	 * @return yesterday's date
	 */
	public static Date getYesterday() {
		Calendar cal = Calendar.getInstance();
		// Calendar.add shifts calendar days, so on a 23- or 25-hour day the result still lands on
		// midnight.
		cal.setTime(getToday());
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	/**
	 * Gets tomorrow's date at 00:00:00:000
	 * 
	 * @return tomorrow's date
	 */
	public static Date getTomorrow() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getToday());
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	/**
	 * Gets a date "in the future", relative to the date given, using the designated time of day.
	 * 
	 * @param timeOfDay "HH:mm"
	 * @param date the date from which the calculation is relative to, cannot be null
	 * @return a date representing a point in the future
	 * @throws ParseException if the format is invalid or the given string could not not be parsed using the given format
	 */
	public static Date getFutureDate(String timeOfDay, Date date) throws ParseException {
		// Returns the first occurrence of timeOfDay at or after date, or today's occurrence when
		// date is not after it. getLengthInDays counts both ends, so the jump can overshoot by one
		// day. The check below steps back in that case. Steps are fixed 24-hour blocks, so across
		// a DST change the wall-clock time can move by an hour. A null date throws.
		Date futureDate = getTodayAtTimeOfDay(timeOfDay);
		if (date.after(futureDate)) {
			futureDate.setTime(futureDate.getTime() + (DAY * getLengthInDays(futureDate.getTime(), date.getTime())));
			if (futureDate.getTime() - DAY >= date.getTime()) {
				futureDate.setTime(futureDate.getTime() - DAY);
			}
		}
		return futureDate;
	}

	/**
	 * Creates a date representing today's date at the given time.
	 * 
	 * @param timeOfDay "HH:mm" corresponds to the time for today
	 * @return the complete date
	 * @throws ParseException if the given string could not be parsed with format "HH:mm"
	 */
	public static Date getTodayAtTimeOfDay(String timeOfDay) throws ParseException {
		// timeOfDay is spliced into the pattern itself. Digits and ':' pass through as literals,
		// so "yyyy-MM-dd 09:30" formats to today's date followed by 09:30. Any letters in
		// timeOfDay would be read as pattern letters. "Today" follows any override of now.
		return parseDateFromString(Time.FORMAT_ISO_8601_DATETIME, getCurrentTimeString(Time.FORMAT_ISO_8601_DATE + " " + timeOfDay.trim()));
	}

	/**
	 * Creates a date representing the given date at the given time.
	 * 
	 * @param timeOfDay "HH:mm" corresponds to the time
	 * @param date the date whose day is used
	 * @return the complete date
	 * @throws ParseException if the given string could not be parsed with format "HH:mm"
	 */
	public static Date getDateAtTimeOfDay(String timeOfDay, Date date) throws ParseException {
		// Same as above, but takes the day of the given date in the default zone.
		return parseDateFromString(Time.FORMAT_ISO_8601_DATETIME, getTimeString(date, Time.FORMAT_ISO_8601_DATE + " " + timeOfDay.trim()));
	}

	/**
	 * Returns the current Date/Time, or the offset Date/Time if one has been set, unless running in PRD env.
	 * 
	 * @return Date
	 */
	public static Date getNow() {
		return new Date(getNowInMillis());
	}

	/**
	 * Returns the current Date, or the offset Date/Time if one has been set, unless running in PRD env.
	 * 
	 * @return LocalDate
	 */
	public static LocalDate today() {
		return toLocalDate(getNow());
	}

	/**
	 * Returns the current Date/Time, or the offset Date/Time if one has been set, unless running in PRD env.
	 * 
	 * @return LocalDateTime
	 */
	public static LocalDateTime now() {
		return toLocalDateTime(getNowInMillis());
	}

	/**
	 * Get a moment in time as it would be in the specified timezone.
	 * 
	 * @param zone the timezone to use
	 * @return the moment as a ZonedDateTime
	 * @deprecated this offers an illusion of time, and does not allow for offsets/override of time like the now() method.
	 */
	@Deprecated
	public static ZonedDateTime nowInTimezone(ZoneId zone) {
		return ZonedDateTime.ofInstant(getNowAsInstant(), zone);
	}

	/**
	 * Get a moment in time as UTC time.
	 * 
	 * @return the moment as a ZonedDateTime
	 * @deprecated The flow of time is relative. Using this method offers an illusion of time, which may mislead developers.  It also dos not allow for offsets and overrides of time that Time.now() does.
	 */
	@Deprecated
	public static ZonedDateTime nowInUTC() {
		return nowInTimezone(ZoneId.of("Etc/UTC"));
	}

	public static Instant getNowAsInstant() {
		return Instant.ofEpochMilli(getNowInMillis());
	}

	public static LocalDateTime getNowAsLocalDateTime() {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(getNowInMillis()), ZoneId.systemDefault());
	}

	public static LocalDate getNowAsLocalDate() {
		return getNowAsLocalDateTime().toLocalDate();
	}

	/**
	 * Returns the current time in milliseconds, adjusted by the configured offset or fixed now, unless running in PRD env.
	 * 
	 * @return long
	 */
	public static long getNowInMillis() {
		// Overrides apply only outside production. A non-zero offset takes precedence over a fixed
		// now, and both are read again on every call. A fixed now therefore never advances.
		// Because of getOptional, environment variables with these names also count.
		long now = System.currentTimeMillis();
		if (!SystemProperties.isPrdEnv()) {
			long offset = SystemProperties.getOptionalLong("c42.system.time.offset", 0);
			if (offset != 0) {
				now = System.currentTimeMillis() + offset;
			} else {
				String nowValue = SystemProperties.getOptional("c42.system.now");
				// A value equal to its own key name is ignored.
				if (LangUtils.hasValue(nowValue) && !"c42.system.now".equals(nowValue)) {
					try {
						// Parsed in the default zone with millisecond precision. An unparsable
						// value logs a warning and leaves the real time.
						now = new SimpleDateFormat(FORMAT_ISO_8601_LONG).parse(nowValue).getTime();
					} catch (ParseException e) {
						log.warn("Invalid date/time format for NOW; format={}, now={}", FORMAT_ISO_8601_LONG, nowValue);
					}
				}
			}
		}
		return now;
	}

	/**
	 * Sets an offset from the current date/time at which {@code Date#now()} is relative to.
	 * 
	 * @param offsetInMillis milliseconds to offset from the current date/time (can be negative or positive)
	 */
	public static void setOffset(long offsetInMillis) {
		// NO OFFSET ALLOWED ON PROD
		if (SystemProperties.isPrdEnv()) return;

		// Clears both overrides, so an offset and a fixed now never coexist after this call. An
		// offset of 0 simply returns to real time.
		Time.resetNow();
		// if you set any non-zero offset, reset if it is changed to 0 (no change).
		if (offsetInMillis != 0) {
			SystemProperties.setProperty("c42.system.time.offset", String.valueOf(offsetInMillis));
			log.info("CURRENT TIME offset is now {} {}", offsetInMillis < 0 ? "negative" : "positive", Time.getElapsedTimeString(Math.abs(offsetInMillis)));
		}
	}

	/**
	 * Absolute version that offsets the new date relative to real now in milliseconds.
	 * 
	 * @param newDate offset {@code Date#now()} to this date
	 */
	public static void setOffset(Date newDate) {
		// The offset is measured against the real clock at the time of the call; a date one hour
		// ahead gives 3600000. Null resets.
		setOffset(newDate == null ? 0 : newDate.getTime() - System.currentTimeMillis());
	}

	/**
	 * Offsets {@code Date#now()} by the given time duration. The offset can be positive or negative.
	 * 
	 * @param duration how much to offset {@code Date#now()}
	 */
	public static void setOffset(Duration duration) {
		setOffset(duration == null ? 0 : duration.toMillis());
	}

	/**
	 * Offsets {@code Date#now()} by the given time period. The offset can be positive or negative.
	 * 
	 * The period is added to the current moment and the difference is used as a relative offset.
	 * 
	 * @param period how much to offset {@code Date#now()}
	 */
	public static void setOffset(Period period) {
		// The period is measured from the real clock, not the overridden now. For example, P1M
		// becomes the exact millisecond length of the month that follows the real current moment.
		if (period == null || period.isZero()) {
			setOffset(0);
		} else {
			LocalDateTime realNow = LocalDateTime.now();
			LocalDateTime adjustedTime = realNow.plus(period);
			setOffset(Duration.between(realNow, adjustedTime));
		}
	}

	/**
	 * Fixes the time to the current real system clock time and persists it for the next time Time.now() is called.
	 */
	public static long setNow() {
		// Uses the real clock, not the current override.
		return setNow(new Date());
	}

	/**
	 * Sets the time based on a relative offset, in milliseconds, from the real current time.
	 * 
	 * Note: If running in PRD env., NO OFFSET IS ALLOWED!
	 */
	public static long setNowWithOffset(long offsetInMillis) {
		// In production nothing is stored; only the computed value is returned.
		if (SystemProperties.isPrdEnv()) return System.currentTimeMillis() + offsetInMillis;
		// Resetting first makes the offset relative to real time rather than to any earlier
		// override.
		resetNow();
		return setNow(new Date(getNowInMillis() + offsetInMillis));
	}

	/**
	 * Sets the time based on a relative offset, in milliseconds, from the currently set time (if any).
	 */
	public static long setNowWithOffsetFromPrevious(long offsetInMillis) {
		if (SystemProperties.isPrdEnv()) return System.currentTimeMillis() + offsetInMillis;
		// No reset here, so the offset builds on the current override. The result is stored as a
		// fixed now, which replaces any offset.
		return setNow(new Date(getNowInMillis() + offsetInMillis));
	}

	/**
	 * Fixes the actual now returned by {@code Date#now()} to the inputted date. This should be used with caution.
	 * 
	 * @param now fixes {@code Date#now()} to this date
	 * @return the now that is set and persisted, in milliseconds
	 */
	public static long setNow(Date now) {
		// NO NOW ALLOWED ON PROD
		if (SystemProperties.isPrdEnv()) return System.currentTimeMillis();

		// The value is stored as a formatted string to the millisecond in the default zone, and
		// read back through getNowInMillis. Null clears all overrides.
		resetNow();
		if (now != null) {
			SystemProperties.setProperty("c42.system.now", new SimpleDateFormat(FORMAT_ISO_8601_LONG).format(now));
			log.info("CURRENT TIME changed to {} ({} ms)", new Object[] { now, now.getTime() });
		} else {
			log.info("CURRENT TIME changed to NOW");
		}
		return getNowInMillis();
	}

	public static long setNow(LocalDate localDate) {
		return setNow(toDate(localDate));
	}

	public static long setNow(LocalDateTime ldt) {
		return setNow(toDate(ldt));
	}

	public static long setNow(Instant instant) {
		return setNow(Date.from(instant));
	}

	/**
	 * Sleeps for the specified time when running in PRD env. Otherwise, instead advances the fixed current time by the sleep time.
	 * 
	 * @param ms the time to sleep in milliseconds
	 * @throws InterruptedException
	 */
	public static void sleep(long ms) throws InterruptedException {
		// Outside production this never blocks. It moves a fixed now forward instead, which
		// freezes the clock there even if only an offset was set before.
		if (SystemProperties.isPrdEnv()) {
			Thread.sleep(ms);
		} else {
			setNow(new Date(getNowInMillis() + ms));
		}
	}

	/**
	 * Fixes the actual now returned by Time.getNow() to the given number of days after the current now. This should be used with caution.
	 * 
	 * @param days number of days to fix now() to into the future
	 * @return the now that is set and persisted, in milliseconds
	 */
	public static long addDays(int days) {
		if (SystemProperties.isPrdEnv()) return System.currentTimeMillis();

		// Values below 1 leave the time unchanged. Adding days to the local date-time keeps the
		// time of day across DST changes.
		if (days < 1) {
			return getNowInMillis();
		} else {
			LocalDateTime ldt = now();
			ldt = ldt.plusDays(days);
			return setNow(ldt);
		}
	}

	/**
	 * Whether neither a time offset nor an override now is set.
	 * 
	 * @return true if the time is the real now
	 */
	public static boolean isNow() {
		// The properties are checked even in production, where getNowInMillis ignores them.
		return SystemProperties.getOptional("c42.system.time.offset") == null && SystemProperties.getOptional("c42.system.now") == null;
	}

	/**
	 * Resets the time to the real system clock time by clearing any offset or fixed now.
	 */
	public static void resetNow() {
		// Only system properties are cleared. Environment variables of the same names are still
		// seen through getOptional.
		SystemProperties.setProperty("c42.system.time.offset", null);
		SystemProperties.setProperty("c42.system.now", null);
	}

	/**
	 * Gets the date part of now with no time component.
	 * 
	 * @return date with no time component
	 */
	public static Date getToday() {
		return getDatePart(getNow());
	}

	/**
	 * Short hand for <code>getYear(Time.getToday())</code>
	 * 
	 * @return current year
	 */
	public static int getCurrentYear() {
		return getYear(getToday());
	}

	/**
	 * Gets just the date part of the given date with no time component. <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date the date to be truncated, cannot be null
	 * @return date part with no time component
	 */
	public static Date getDatePart(Date date) {
		return getDatePart(date, true, true, null);
	}

	/**
	 * Gets just the date part of the given date with no time component using the specified time zone. <b>Note:</b> Prefer using the java.time API for this
	 * functionality.
	 * 
	 * @param date the date to be truncated, cannot be null
	 * @param timeZone the time zone to use
	 * @return date part with no time component
	 */
	public static Date getDatePart(Date date, TimeZone timeZone) {
		return getDatePart(date, true, true, timeZone);
	}

	/**
	 * Gets the latest date part of the given date and time. <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date date to be adjusted to 23:59:59:999
	 * @param inclusive if false, adjusted to 00:00:00:000 of the following day
	 * @return the latest date time in the day, excluding/including the last millisecond
	 */
	public static Date getEndOfDayDatePart(Date date, boolean inclusive) {
		return getDatePart(date, false, inclusive, null);
	}

	/**
	 * Gets the latest date part of the given date and time. <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date date to be adjusted to 23:59:59:999
	 * @param inclusive if false, adjusted to 00:00:00:000 of the following day
	 * @param timeZone the time zone to use
	 * @return the latest date time in the day, excluding/including the last millisecond
	 */
	public static Date getEndOfDayDatePart(Date date, boolean inclusive, TimeZone timeZone) {
		return getDatePart(date, false, inclusive, timeZone);
	}

	/**
	 * Calculates the difference between the two times in days, based on the day of the year, counting both the start and the end day.
	 * 
	 * @param start the start time in milliseconds
	 * @param end the end time in milliseconds
	 * @return the number of days
	 */
	public static int getLengthInDays(long start, long end) {
		// Both days are taken in the default zone, and both the start and the end day are counted:
		// same day gives 1, the next day gives 2. When the end's day of year is smaller, the
		// length of the start's year is added. Only day of year matters, so end is expected to
		// fall less than a year after start.
		GregorianCalendar gCal = new GregorianCalendar();
		gCal.setTimeInMillis(end);
		int endDay = gCal.get(Calendar.DAY_OF_YEAR);
		gCal.setTimeInMillis(start);
		int startDay = gCal.get(Calendar.DAY_OF_YEAR);
		if (endDay < startDay) {
			// Year difference
			endDay += 365 + (gCal.isLeapYear(gCal.get(GregorianCalendar.YEAR)) ? 1 : 0);
		}
		return (endDay - startDay) + 1;
	}

	/**
	 * Return the first day of the year of the given date, keeping its time of day.
	 * 
	 * @param date date to convert to the first of the year
	 * @return date reflecting the first of the year
	 */
	public static Date getFirstOfTheYear(Date date) {
		return getFirstOfTheYear(date, false);
	}

	/**
	 * Return the first day of the year. We pass a boolean to eliminate the past time if desired<br/>
	 * 
	 * @param currentDisplayDate the date to convert to the first of its year
	 * @param eliminateThePast if true, a result before the current time is replaced by the current time
	 * @return date reflecting the first of the year
	 */
	public static Date getFirstOfTheYear(Date currentDisplayDate, boolean eliminateThePast) {
		// The time of day is kept. With eliminateThePast, the comparison uses the real clock
		// (Calendar.getInstance), not getNow.
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime(currentDisplayDate);
		// Get difference between current day and first
		int offset = 1 - displayCalendar.get(Calendar.DAY_OF_YEAR);
		// Move back to the first day of the year
		displayCalendar.add(Calendar.DAY_OF_YEAR, offset);
		// Get current now
		Calendar currentCal = Calendar.getInstance();
		if (eliminateThePast && (displayCalendar.getTime().compareTo(currentCal.getTime())) < 0) {
			displayCalendar.setTime(currentCal.getTime());
		}
		return displayCalendar.getTime();
	}

	/**
	 * Get the date part of a date alone (yyyy-MM-dd) e.g. 2010-01-01
	 * <ul>
	 * <li>Either the beginning of the day 2010-01-01 00:00:00:000 (not inclusive: 2009-12-31 23:59:59:999)
	 * <li>Or the end of the day 2010-01-01 23:59:59:999
	 * <li>Or, not inclusive, the start of the next day 2010-01-02 00:00:00:000
	 * </ul>
	 * 
	 * @param date the date to truncate
	 * @param beginningOfDay true for the beginning of the day, false for the end
	 * @param inclusive whether the result stays within the day
	 * @return the adjusted date, a Timestamp if a Timestamp was given
	 */
	private static Date getDatePart(final Date date, boolean beginningOfDay, boolean inclusive, TimeZone timeZone) {
		Calendar c = null;
		if (timeZone != null) c = Calendar.getInstance(timeZone);
		else c = Calendar.getInstance();
		c.setTime(date);
		// Year, month and day come from the given zone. The new calendar holds these fields but
		// has no computed time yet.
		GregorianCalendar dateOnly = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		// Setting the zone before any add makes midnight count in that zone. add computes the
		// time, so this step has to come before it.
		if (timeZone != null) dateOnly.setTimeZone(timeZone);

		if (beginningOfDay) { // 00:00
			if (!inclusive) {
				// remove the 1 ms
				dateOnly.add(Calendar.MILLISECOND, -1);
			}
		} else { // 23:59
			if (inclusive) {
				// add the 1 day, remove the 1 ms
				dateOnly.add(Calendar.DAY_OF_MONTH, 1);
				dateOnly.add(Calendar.MILLISECOND, -1);
			} else {
				// add the 1 day
				dateOnly.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		/*
		 * We want to create a timestamp if we are passed a timestamp to prevent a java.sql.Timestamp("00:00") from having a nano second part declared
		 */
		return date instanceof Timestamp ? new Timestamp(dateOnly.getTimeInMillis()) : new java.util.Date(dateOnly.getTimeInMillis());
	}

	/**
	 * Gets the latest of the two given dates, treating either of the dates as null as the earliest time, if not null meaning if date1 is null and date2 is not
	 * null date2 will be returned.
	 * 
	 * @param date1 the first date
	 * @param date2 the second date
	 * @param nullIsEarliest if true will treat the nulls as the earliest time, else the nulls are considered indeterminate and will result in a null
	 * @return the latest date
	 */
	public static Date getLatest(Date date1, Date date2, boolean nullIsEarliest) {
		// When the two dates are equal, date2 is returned.
		if (date1 == null && date2 == null) return null;
		else if (date1 == null && date2 != null) return nullIsEarliest ? date2 : null;
		else if (date2 == null) return nullIsEarliest ? date1 : null;
		else return date1.after(date2) ? date1 : date2;
	}

	/**
	 * Determines whether or not the two dates represent the same calendar day (therefor hours, minutes, seconds, etc are ignored).
	 * <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param d1 The first date
	 * @param d2 The second date
	 * @return true if both dates are on the same calendar day, else false
	 */
	public static boolean isSameDay(Date d1, Date d2) {
		// Both days are compared in the default zone, and a null date throws.
		return getDatePart(d1).equals(getDatePart(d2));
	}

	/**
	 * Adds months to the given date by delegating to {@link #add(Date, int, int)}.
	 * <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date The date to add to, can be null
	 * @param amount The amount of months to add, negative to subtract
	 * @return The adjusted date or null if <code>date</code> was null
	 */
	public static Date addMonth(Date date, int amount) {
		return add(date, Calendar.MONTH, amount);
	}

	/**
	 * Adds a given amount of time from a given Calendar field. This method does nothing if the date is null and return null.
	 * <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date The date to perform the add on, can be null
	 * @param field The Calendar field to perform the mutation using, ex: {@link Calendar#MONTH}
	 * @param amount The amount to mutate the calendar by
	 * @return The adjusted date or null if <code>date</code> was null
	 */
	public static Date add(Date date, int field, int amount) {
		if (date == null) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.add clamps the day, so day 31 plus one month gives the last day of a shorter
		// month.
		cal.add(field, amount);
		return cal.getTime();
	}

	/**
	 * Sets a given amount for a given field. This method returns null if the date is null.
	 * <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date The date to perform the set on, can be null
	 * @param field The Calendar field to perform the mutation using, ex: {@link Calendar#MONTH}
	 * @param amount The amount to set in the calendar
	 * @return The adjusted date or null if <code>date</code> was null
	 */
	public static Date set(Date date, int field, int amount) {
		if (date == null) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar is lenient by default, so an out-of-range amount rolls over; MONTH 12 becomes
		// January of the next year.
		cal.set(field, amount);
		return cal.getTime();
	}

	/**
	 * Shorthand for {@link #getCalendarField(Date, int)} with {@code Calendar.YEAR}.
	 * <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date the date from which to get the year
	 * @return the year corresponding to the date or -1 if <code>date</code> was null
	 */
	public static int getYear(Date date) {
		return getCalendarField(date, Calendar.YEAR);
	}

	/**
	 * Shorthand for {@link #getCalendarField(Date, int)} with {@code Calendar.DAY_OF_WEEK}.
	 * <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date the date from which to get the day of the week
	 * @return the day of the week corresponding to the date or -1 if <code>date</code> was null
	 */
	public static int getDayOfWeek(Date date) {
		return getCalendarField(date, Calendar.DAY_OF_WEEK);
	}

	/**
	 * Gets a given field from a date. This method returns -1 if the date is null.
	 * <b>Note:</b> Prefer using the java.time API for this functionality.
	 * 
	 * @param date The date to perform the retrieval from, can be null
	 * @param field The Calendar field to retrieve
	 * @return The field value or -1 if <code>date</code> was null
	 */
	public static int getCalendarField(Date date, int field) {
		if (date == null) return -1;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Read in the default zone. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		return cal.get(field);
	}

	/**
	 * Get the absolute delta between now and 'date' provided as an elapsed string, whether 'date' is before or after now.
	 * 
	 * @param date the date to compare with now
	 * @return elapsed time since date, null if date is null
	 */
	public static String getElapsedTimeString(Date date) {
		return getElapsedTimeString(date, false);
	}

	/**
	 * Get the absolute delta between now and 'date' provided as an elapsed string, whether 'date' is before or after now.
	 */
	public static String getElapsedTimeString(Date date, boolean round) {
		if (date == null) return null;
		long now = getNowInMillis();
		// The absolute value loses the direction, so past and future dates give the same text.
		return Time.getElapsedTimeString(Math.abs(now - date.getTime()), round);
	}

	/**
	 * @param time
	 * @return elapsed time for provided elapsed time value
	 */
	public static String getElapsedTimeString(final long time) {
		return getElapsedTimeString(time, false);
	}

	/**
	 * @param time
	 * @return elapsed time for provided elapsed time value
	 */
	public static String getElapsedTimeString(final long time, final boolean round) {
		return getElapsedTimeString(time, round, new Properties());
	}

	/**
	 * Produces a duration, represented by the time param, formatted into largest common unit label. Example: a time of 2 days and 1 hour would return
	 * "2 days".
	 * 
	 * @param time the duration to produce a label for
	 * @param round whether or not to round the duration
	 * @param labels the unit labels, keyed by {@link DurationLabelProperty}
	 * @return formatted duration, ex, "2 days" "5 months"
	 */
	public static String getElapsedTimeString(final long time, final boolean round, final Properties labels) {

		String number = "";
		String label = "";

		// Groups thousands and keeps at most one decimal place.
		DecimalFormat df = new DecimalFormat("###,##0.#");

		// The first unit whose (optionally rounded) value stays under its limit is used. With
		// round, 59.6 minutes becomes 60 and is reported as "1 hour". Keys are the
		// DurationLabelProperty values; an empty Properties gives the English defaults.
		if (getElapsedTimeValue(time, MINUTE, round) < 1) {
			String result = labels.getProperty(DurationLabelProperty.LESS_THAN_ONE_MINUTE, "less than a minute");
			return result;
		} else if (getElapsedTimeValue(time, MINUTE, round) < 60) {
			double measurement = getElapsedTimeValue(time, MINUTE, round);
			number = NumberFormat.getIntegerInstance().format(measurement);
			// The singular is chosen only when the formatted number is exactly "1", so 1.2 hours
			// gives "1.2 hours".
			if (number.equals("1")) {
				label = labels.getProperty(DurationLabelProperty.MINUTE, "minute");
			} else {
				label = labels.getProperty(DurationLabelProperty.MINUTES, "minutes");
			}
		} else if (getElapsedTimeValue(time, HOUR, round) < 24) {
			double measurement = getElapsedTimeValue(time, HOUR, round);
			number = df.format(measurement);
			if (number.equals("1")) {
				label = labels.getProperty(DurationLabelProperty.HOUR, "hour");
			} else {
				label = labels.getProperty(DurationLabelProperty.HOURS, "hours");
			}
		} else if (getElapsedTimeValue(time, DAY, round) < 90) {
			double measurement = getElapsedTimeValue(time, DAY, round);
			number = df.format(measurement);
			if (number.equals("1")) {
				label = labels.getProperty(DurationLabelProperty.DAY, "day");
			} else {
				label = labels.getProperty(DurationLabelProperty.DAYS, "days");
			}
		} else if (getElapsedTimeValue(time, DAY, round) < 360) {
			// Months are fixed at 30 days and never rounded; 120 days gives "4 months".
			double measurement = getElapsedTimeValue(time, DAY * 30, false);
			number = df.format(measurement);
			if (number.equals("1")) {
				label = labels.getProperty(DurationLabelProperty.MONTH, "month");
			} else {
				label = labels.getProperty(DurationLabelProperty.MONTHS, "months");
			}
		} else {
			// Years are 365 days. From 360 days, 0.986 formats as "1", giving "1 year".
			double measurement = getElapsedTimeValue(time, MINUTE * 60L * 24 * 365, false);
			number = df.format(measurement);
			if (number.equals("1")) {
				label = labels.getProperty(DurationLabelProperty.YEAR, "year");
			} else {
				label = labels.getProperty(DurationLabelProperty.YEARS, "years");
			}
		}
		String result = number + " " + label;
		return result;
	}

	private static double getElapsedTimeValue(final long elapsedTime, final long intervalType, final boolean round) {
		double measurement = elapsedTime / (double) intervalType;
		// Values below 1 are not rounded, so 40 seconds stays 0.67 minutes and is reported as
		// "less than a minute" even with round.
		if (round && measurement >= 1) {
			measurement = Math.round(measurement);
		}
		return measurement;
	}

	/**
	 * returns a String of the String representation of the time in a short format:<br>
	 * 200ms<br>
	 * 5sec<br>
	 * 10sec<br>
	 * <br>
	 * 2min 0sec<br>
	 * 59min 10sec<br>
	 * <br>
	 * 2hr 3min<br>
	 * 17hr 9min<br>
	 * <br>
	 * 2day 3hr<br>
	 * 10day 1hr<br>
	 * <br>
	 * <br>
	 * 
	 */
	public static String getLoggingElapsedTimeShortString(final long elapsedTimeInMilliseconds) {

		// Each unit is truncated, e.g. 3,725,000 ms gives "1hr 2min". Negative values fall into
		// the ms branch.
		if (elapsedTimeInMilliseconds < SECOND) {
			return elapsedTimeInMilliseconds + "ms";
		} else if (elapsedTimeInMilliseconds < MINUTE) {
			return (elapsedTimeInMilliseconds / SECOND) + "sec";
		} else if (elapsedTimeInMilliseconds < HOUR) {
			long sec = elapsedTimeInMilliseconds / SECOND;
			return ((sec / 60) + "min ") + (sec % 60) + "sec";
		} else if (elapsedTimeInMilliseconds < DAY) {
			long totalMin = elapsedTimeInMilliseconds / MINUTE;
			return ((totalMin / 60) + "hr ") + (totalMin % 60) + "min";
		} else {
			long totalHours = elapsedTimeInMilliseconds / HOUR;
			return ((totalHours / 24) + "day ") + (totalHours % 24) + "hr";
		}
	}

	/**
	 * returns String of the String representation of the time in a machine readable format:<br>
	 * 12h:25m:10s<br>
	 * 
	 */
	public static String getLoggingElapsedTimeMachineReadable(final long elapsedTimeInMilliseconds) {
		String formatString = "%dh:%02dm:%02ds";
		long elapsedSeconds = (elapsedTimeInMilliseconds / SECOND);
		long elapsedHours, elapsedMinutes;
		// Hours are not capped at 24, so 90,061,000 ms gives "25h:01m:01s".
		elapsedHours = elapsedSeconds / 3600;
		elapsedSeconds = elapsedSeconds % 3600;
		elapsedMinutes = elapsedSeconds / 60;
		elapsedSeconds = elapsedSeconds % 60;
		return String.format(formatString, elapsedHours, elapsedMinutes, elapsedSeconds);
	}

	/**
	 * returns a String of the String representation of the time in a long format:<br>
	 * 200 ms<br>
	 * 5.0 sec<br>
	 * 10 sec<br>
	 * 11 sec <br>
	 * 2.0 min<br>
	 * 59.5 min<br>
	 * 2 hr 3 min<br>
	 * 17 hr 9 min<br>
	 * 20 hr 5 min <br>
	 * <br>
	 * 
	 */
	public static String getLoggingElapsedTimeLongString(final long elapsedTimeInMilliseconds) {
		DecimalFormat format;
		if (elapsedTimeInMilliseconds < SECOND) {
			return elapsedTimeInMilliseconds + " ms";
		} else if (elapsedTimeInMilliseconds < 10 * SECOND) {
			format = new DecimalFormat("0.0");
			// 5,000 ms gives "5.0 sec". From 10 seconds up, whole seconds are truncated, so 59,500
			// ms gives "59 sec".
			double seconds = elapsedTimeInMilliseconds / 1000.0f;
			return format.format(seconds) + " sec";
		} else if (elapsedTimeInMilliseconds < MINUTE) {
			int seconds = (int) (elapsedTimeInMilliseconds / SECOND);
			return seconds + " sec";
		} else if (elapsedTimeInMilliseconds < HOUR) {
			format = new DecimalFormat("0.0");
			// 90,000 ms gives "1.5 min".
			double minutes = elapsedTimeInMilliseconds / 60000.0f;
			return format.format(minutes) + " min";
		} else {
			long totalMin = elapsedTimeInMilliseconds / MINUTE;
			return ((totalMin / 60) + " hr ") + (totalMin % 60) + " min";
		}
	}

	private static SimpleDateFormat getSdfInstance() {
		synchronized (self.sdfPool) {
			// An empty pool makes a new instance instead of waiting, so callers block only for the
			// lock.
			return self.sdfPool.isEmpty() ? new SimpleDateFormat() : self.sdfPool.pop();
		}
	}

	private static void returnSdf(SimpleDateFormat sdf) {
		synchronized (self.sdfPool) {
			// Instances beyond maxPoolSize are dropped, which keeps the pool within its limit.
			if (self.sdfPool.size() < self.maxPoolSize) {
				self.sdfPool.push(sdf);
			}
		}
	}

	public static Date millisToDate(long dateInMillis) {
		return new Date(dateInMillis);
	}

	public static long dateToMillis(Date date) {
		// A null date throws a NullPointerException.
		return date.toInstant().toEpochMilli();
	}

	public static long toMillis(LocalDateTime localDateTime) {
		// The local date-time is read in the current system default zone.
		return toDate(localDateTime).getTime();
	}

	public static Ticker getTestableGuavaCacheTicker() {
		return new Ticker() {
			@Override
			public long read() {
				// Guava tickers count nanoseconds, so milliseconds are multiplied by 1,000,000.
				// Outside production, cache expiry follows the overridden time, at millisecond
				// resolution.
				return getNowInMillis() * 1000000;
			}
		};
	}

}
