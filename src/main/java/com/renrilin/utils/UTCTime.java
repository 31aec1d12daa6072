package com.renrilin.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Every DateTime built here is pinned to UTC and printed with the ISO dateTime formatter.
 */
public class UTCTime
{
	/**
	 * Joda formatters are immutable and thread-safe, so one shared instance serves every call.
	 */
	private static final DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTime();

	/**
	 * Creates a DateTime object from the current system time.
	 *
	 * @return DateTime
	 */
	public static final DateTime getDateTime()
	{
		return getDateTime(Time.getNowInMillis());
	}

	/**
	 * Creates a DateTime object from the specified time that is expressed as a
	 * number of milliseconds, measured from January 1, 1970 midnight GMT.
	 *
	 * @param milliseconds
	 *
	 * @return DateTime
	 */
	public static final DateTime getDateTime(long milliseconds)
	{
		// The zone is fixed to UTC so results never depend on the JVM default zone.
		return new DateTime(milliseconds, DateTimeZone.UTC);
	}

	/**
	 * Creates a DateTime object from the java.util.Date object.
	 *
	 * @param date
	 *
	 * @return DateTime
	 */
	public static final DateTime getDateTime(Date date)
	{
		// A null date throws NullPointerException.
		return getDateTime(date.getTime());
	}

	/**
	 * Produces a ISO-8601 string representation of the current system time,
	 * expressed as UTC, formatted as follows:
	 * <p>
	 * {@code yyyy-MM-dd'T'HH:mm:ss.SSSZZ}
	 *
	 * @see ISODateTimeFormat#dateTime()
	 *
	 * @return String
	 */
	public static final String formatAsString()
	{
		return formatAsString(getDateTime());
	}

	/**
	 * Produces a ISO-8601 string representation the specified time expressed as
	 * a number of milliseconds, measured from January 1, 1970 midnight GMT. The
	 * time is expressed as UTC, formatted as follows:
	 * <p>
	 * {@code yyyy-MM-dd'T'HH:mm:ss.SSSZZ}
	 *
	 * @param milliseconds
	 *
	 * @see ISODateTimeFormat#dateTime()
	 *
	 * @return String
	 */
	public static final String formatAsString(long milliseconds)
	{
		return formatAsString(getDateTime(milliseconds));
	}

	/**
	 * Produces a ISO-8601 formatted {@link String} from the provided
	 * {@link DateTime} object. The resulting string will be expressed in UTC,
	 * formatted as follows:
	 * <p>
	 * {@code yyyy-MM-dd'T'HH:mm:ss.SSSZZ}
	 *
	 * @see ISODateTimeFormat#dateTime()
	 *
	 * @param dateTime
	 *
	 * @return String
	 */
	public static final String formatAsString(DateTime dateTime)
	{
		// The output uses the zone the DateTime carries; values from getDateTime are UTC and print
		// with a Z offset, e.g. 0 ms gives "1970-01-01T00:00:00.000Z".
		return dateTime.toString(dateTimeFormatter);
	}

	/**
	 * Produces a ISO-8601 string representation the specified java.util.Date
	 * object. The resulting string will be expressed in UTC, formatted as
	 * follows:
	 * <p>
	 * {@code yyyy-MM-dd'T'HH:mm:ss.SSSZZ}
	 *
	 * @see ISODateTimeFormat#dateTime()
	 *
	 * @param date
	 *
	 * @return String
	 */
	public static final String formatAsString(Date date)
	{
		// A null date throws NullPointerException.
		return formatAsString(date.getTime());
	}

	/**
	 * Prints each overload against the current time so they can be checked by eye.
	 */
	public static void main(String[] args)
	{
		System.out.println("getDateTime(): " + getDateTime());
		System.out.println("getDateTime(long milliseconds): " + getDateTime(Time.getNowInMillis()));
		System.out.println("getDateTime(Date date): " + getDateTime(Time.getNow()));
		System.out.println("formatAsString(): " + formatAsString());
		System.out.println("formatAsString(long milliseconds)(): " + formatAsString(Time.getNowInMillis()));
		System.out.println("formatAsString(DateTime dateTime): " + formatAsString(getDateTime()));
		System.out.println("formatAsString(Date date): " + formatAsString(Time.getNow()));
	}
}
