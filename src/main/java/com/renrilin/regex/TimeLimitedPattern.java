package com.renrilin.regex;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ITimeLimiter;
import com.renrilin.utils.TimeLimiter;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every match runs through an ITimeLimiter, so a regex with heavy backtracking cannot hold the
 * caller past the timeout.
 */
@PropertyContainer
public class TimeLimitedPattern {

	/**
	 * 10000 ms is 10 seconds. getTimeout reads this value on every match, so without an override a
	 * changed property applies to the next match with no restart.
	 */
	@Property(name = "c42.utils.regex.time.limit.ms.default", defaultValue = "10000", requiresRestart = false)
	@PropertyDescription("Default timeout for a single pattern match.")
	static final TimeProperty DEFAULT_TIMEOUT_MS = TimeProperty.create(TimeUnit.MILLISECONDS);

	private static Logger log = LoggerFactory.getLogger(TimeLimitedPattern.class);

	/**
	 * These mirror the java.util.regex.Pattern flag values, so callers can combine them, e.g.
	 * CASE_INSENSITIVE | MULTILINE, without importing Pattern.
	 */
	public static final int UNIX_LINES = Pattern.UNIX_LINES;
	public static final int CASE_INSENSITIVE = Pattern.CASE_INSENSITIVE;
	public static final int COMMENTS = Pattern.COMMENTS;

	public static final int MULTILINE = Pattern.MULTILINE;
	public static final int LITERAL = Pattern.LITERAL;
	public static final int DOTALL = Pattern.DOTALL;
	public static final int UNICODE_CASE = Pattern.UNICODE_CASE;
	public static final int CANON_EQ = Pattern.CANON_EQ;
	public static final int UNICODE_CHARACTER_CLASS = Pattern.UNICODE_CHARACTER_CLASS;

	private final ITimeLimiter timeLimiter;
	private final Optional<Long> overrideTimeoutMS;
	private final Pattern pattern;

	/**
	 * Creates a pattern from the regex String.
	 * 
	 * @param regex {@link String}, regex to be compiled
	 * @return {@link TimeLimitedPattern}
	 */
	public static TimeLimitedPattern compile(String regex) {
		// The regex is compiled at once, so an invalid expression throws PatternSyntaxException
		// here rather than at match time.
		return new TimeLimitedPattern(regex, Optional.<Integer> empty(), Optional.<Long> empty());
	}

	/**
	 * Creates a pattern with the given flags from the regex String.
	 * 
	 * @param regex {@link String}, regex to be compiled.
	 * @param flags int
	 * @return {@link TimeLimitedPattern}
	 */
	public static TimeLimitedPattern compile(String regex, int flags) {
		return new TimeLimitedPattern(regex, Optional.of(flags), Optional.<Long> empty());
	}

	/**
	 * Creates a pattern with the given flags from the regex String, with a timeout for any given matches.
	 * 
	 * @param regex {@link String}, regex to be compiled.
	 * @param flags int
	 * @param overrideTimeoutMS long, milliseconds for timeout of pattern match
	 * @return {@link TimeLimitedPattern}
	 */
	public static TimeLimitedPattern compile(String regex, int flags, long overrideTimeoutMS) {
		return new TimeLimitedPattern(regex, Optional.of(flags), Optional.of(overrideTimeoutMS));
	}

	/**
	 * Creates a pattern from the regex String, with a given time limiter.
	 * 
	 * @param regex {@link String}, regex to be compiled
	 * @param timeLimiter {@link ITimeLimiter}, object to limit the time for a match.
	 * @return {@link TimeLimitedPattern}
	 */
	public static TimeLimitedPattern compile(String regex, ITimeLimiter timeLimiter) {
		return new TimeLimitedPattern(regex, Optional.<Integer> empty(), Optional.<Long> empty(), timeLimiter);
	}

	/**
	 * Creates a pattern from the regex String, with a timeout for any given matches and given time limiter.
	 * 
	 * @param regex {@link String} regex to be compiled
	 * @param overrideTimeoutMS long, milliseconds for timeout of pattern match
	 * @param timeLimiter {@link ITimeLimiter}, object to limit the time for a match.
	 * @return {@link TimeLimitedPattern}
	 */
	public static TimeLimitedPattern compile(String regex, long overrideTimeoutMS, ITimeLimiter timeLimiter) {
		return new TimeLimitedPattern(regex, Optional.<Integer> empty(), Optional.of(overrideTimeoutMS), timeLimiter);
	}

	/**
	 * Creates a pattern with the given flags from the regex String, with a timeout for any given matches.
	 * 
	 * @param regex {@link String}, regex to be compiled.
	 * @param flags int
	 * @param overrideTimeoutMS long, milliseconds for timeout of pattern match
	 * @param timeLimiter {@link ITimeLimiter}, object to limit the time for a match.
	 * @return {@link TimeLimitedPattern}
	 */
	public static TimeLimitedPattern compile(String regex, int flags, long overrideTimeoutMS, ITimeLimiter timeLimiter) {
		return new TimeLimitedPattern(regex, Optional.of(flags), Optional.of(overrideTimeoutMS), timeLimiter);
	}

	private TimeLimitedPattern(String regex, Optional<Integer> flags, Optional<Long> overrideTimeoutMS) {
		// With no limiter given, the shared TimeLimiter.INSTANCE is used.
		this(regex, flags, overrideTimeoutMS, TimeLimiter.INSTANCE);
	}

	private TimeLimitedPattern(String regex, Optional<Integer> flags, Optional<Long> overrideTimeoutMS, ITimeLimiter timeLimiter) {
		this.timeLimiter = timeLimiter;
		this.overrideTimeoutMS = overrideTimeoutMS;
		// Without flags, Pattern.compile(regex) is used, which is the same as flags 0.
		if (flags.isPresent()) {
			pattern = Pattern.compile(regex, flags.get());
		} else {
			pattern = Pattern.compile(regex);
		}
	}

	/**
	 * Checks if the whole string given matches the pattern, with a timeout of {@link #getTimeout()}.
	 * 
	 * @param input String to be checked against the pattern.
	 * @return boolean - true if the complete string matches pattern
	 * @throws TimeoutException if there was a timeout while running the match.
	 */
	public boolean matches(String input) throws TimeoutException {
		final InterruptibleCharSequence charInput = new InterruptibleCharSequence(input);
		// A new Matcher is made per call because Matcher is not thread-safe, while the compiled
		// Pattern is. One instance can therefore be shared across threads.
		final Matcher matcher = pattern.matcher(charInput);
		try {
			final Callable<Boolean> callMatches = () -> {
				return matcher.matches();
			};

			Optional<Boolean> result = timeLimiter.call(callMatches, getTimeout(), TimeUnit.MILLISECONDS);
			// An empty result counts as no match.
			return result.orElse(false);
		} catch (TimeoutException re) {
			log.debug("RegEx timed out while matching");
			// reset the thread's interrupted status
			Thread.interrupted();
			// Only timeouts reach the caller, as a new TimeoutException with a fixed message.
			throw new TimeoutException("RegEx timed out while matching");
		} catch (Exception ex) {
			// Any other failure is logged and reported as false, the same as a string that does
			// not match.
			log.info("Exception other than timeout while running a match.", ex);
		}
		return false;
	}

	public String getPattern() {
		return pattern.pattern();
	}

	/**
	 * Get the timeout for this TimeLimitedPattern. If no override was specified the internal timeout is used.
	 * 
	 * @return long, milliseconds
	 */
	public long getTimeout() {
		// A present override is used as given, including zero or negative values; the limiter
		// decides what those mean.
		if (overrideTimeoutMS.isPresent()) {
			return overrideTimeoutMS.get();
		}
		return DEFAULT_TIMEOUT_MS.getValue();
	}

	@Override
	public String toString() {
		return "TimeLimitedPattern [overrideTimeoutMS=" + overrideTimeoutMS + ", pattern=" + pattern + "]";
	}

}
