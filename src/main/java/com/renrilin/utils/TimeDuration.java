/*
 * Splits a signed millisecond span into days, hours, minutes, seconds and milliseconds once, at
 * construction. It stores the magnitude and a separate sign flag. The part getters and the
 * whole-unit `to*` totals put the sign back on their results. `toString` prints either a
 * fixed-width form or a compact form that skips zero parts.
 */
package com.renrilin.utils;

import java.util.concurrent.TimeUnit;

@Deprecated
public class TimeDuration
{
	private static long SECOND = 1000;
	private static long MINUTE = 60 * SECOND;
	private static long HOUR = 60 * MINUTE;
	private static long DAY = 24 * HOUR;
	private final boolean isNegative;
	private final long duration;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;
	private long milliseconds;

	public TimeDuration (long start, long end)
	{
		this(end - start);
	}

	public TimeDuration (long duration)
	{
		this.isNegative = duration < 0;
		// Only the magnitude is kept, so `calculate` can break it down as a non-negative value;
		// the sign lives in `isNegative`.
		this.duration = Math.abs(duration);;
		calculate();
	}

	/**
	 * Takes units off largest first, subtracting each unit's share so the next conversion sees
	 * only the remainder. For example, 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1
	 * ms.
	 */
	private void calculate ()
	{
		long msDuration = duration;
		days = TimeUnit.MILLISECONDS.toDays(msDuration);
		msDuration -= (days * DAY);
		hours = TimeUnit.MILLISECONDS.toHours(msDuration);
		msDuration -= (hours * HOUR);
		minutes = TimeUnit.MILLISECONDS.toMinutes(msDuration);
		msDuration -= (minutes * MINUTE);
		seconds = TimeUnit.MILLISECONDS.toSeconds(msDuration);
		msDuration -= (seconds * SECOND);
		milliseconds = msDuration;
	}

	public long getDays ()
	{
		return isNegative ? days * -1 : days;
	}

	public long getHours ()
	{
		return isNegative ? hours * -1 : hours;
	}

	public long getMinutes ()
	{
		return isNegative ? minutes * -1 : minutes;
	}

	public long getSeconds ()
	{
		return isNegative ? seconds * -1 : seconds;
	}

	public long getMilliseconds ()
	{
		return isNegative ? milliseconds * -1 : milliseconds;
	}

	public long toDays ()
	{
		long inDays = TimeUnit.MILLISECONDS.toDays(duration);
		return isNegative ? inDays * -1 : inDays;
	}

	/**
	 * Unlike `getHours`, this returns the truncated total, so 90061001 ms gives 25 here but 1 from
	 * `getHours`.
	 */
	public long toHours ()
	{
		long inHours = TimeUnit.MILLISECONDS.toHours(duration);
		return isNegative ? inHours * -1 : inHours;
	}

	public long toMinutes ()
	{
		long inMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
		return isNegative ? inMinutes * -1 : inMinutes;
	}

	public long toSeconds ()
	{
		long inSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);
		return isNegative ? inSeconds * -1 : inSeconds;
	}

	public long toMilliseconds ()
	{
		return isNegative ? duration * -1 : duration;
	}

	public String toString (boolean full)
	{
		StringBuilder sb = new StringBuilder();
		// Returns early so the compact form never comes out empty for a zero span.
		if (duration == 0)
		{
			return "0 milliseconds";
		}

		if (isNegative)
		{
			// The parts stay unsigned, so one leading '-' stands for the sign of the whole value.
			sb.append('-');
		}
		if (full)
		{
			// Each part is zero-padded; 90061001 ms prints as "001 days 01 hours 01 minutes 01
			// seconds 001 milliseconds".
			sb.append(String.format("%03d days %02d hours %02d minutes %02d seconds %03d milliseconds", days, hours, minutes, seconds, milliseconds));
		}
		else
		{
			// The compact form leaves out zero parts and uses the singular word for 1, e.g. "1 day
			// 1 hour 1 minute 1 second 1 millisecond".
			if (days > 0)
			{
				sb.append(days).append(days == 1 ? " day " : " days ");
			}
			
			if (hours > 0)
			{
				sb.append(hours).append(hours == 1 ? " hour " : " hours ");
			}
			if (minutes > 0)
			{
				sb.append(minutes).append(minutes == 1 ? " minute " : " minutes ");
			}
			if (seconds > 0)
			{
				sb.append(seconds).append(seconds == 1 ? " second " : " seconds ");
			}
			if (milliseconds > 0)
			{
				sb.append(milliseconds).append(milliseconds == 1 ? " millisecond " : " milliseconds ");
			}
			// Every appended part ends with a space, so the last one is trimmed here.
			if (sb.toString().endsWith(" "))
			{
				sb.deleteCharAt(sb.length() - 1);	//delete trailing space
			}
		}
		return sb.toString();
	}

	@Override
	public String toString ()
	{
		return toString(false);
	}

	public static String print (long duration)
	{
		return new TimeDuration(duration).toString();
	}
}
