package com.renrilin.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Logger over log4j2. Messages take {} placeholders; a trailing Throwable among the arguments is logged as the cause.
 * A prefix, when given, is put in front of each message.
 */
public class Logger {

	private final org.apache.logging.log4j.Logger delegate;
	private final String prefix;

	Logger(org.apache.logging.log4j.Logger delegate, String prefix) {
		this.delegate = delegate;
		// A null prefix becomes empty, so "null" is never put in front of a message.
		this.prefix = prefix == null ? "" : prefix;
	}

	/**
	 * @return the message with each {} replaced by the next object, in order
	 */
	public static String processObjects(String msg, Object... objects) {
		return ParameterizedMessage.format(msg, objects);
	}

	public boolean isTraceEnabled() {
		return delegate.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	public void trace(String msg, Object... objects) {
		log(Level.TRACE, msg, objects);
	}

	public void debug(String msg, Object... objects) {
		log(Level.DEBUG, msg, objects);
	}

	public void info(String msg, Object... objects) {
		log(Level.INFO, msg, objects);
	}

	public void warn(String msg, Object... objects) {
		log(Level.WARN, msg, objects);
	}

	public void error(String msg, Object... objects) {
		log(Level.ERROR, msg, objects);
	}

	public void log(Level level, String msg, Throwable t) {
		// Checks the level first so nothing is concatenated when the level is off.
		if (delegate.isEnabled(level)) {
			delegate.log(level, prefix + msg, t);
		}
	}

	/**
	 * Logs at info, with the stack trace of t only when debug is on.
	 */
	public void infoWithDebugStack(String msg, Throwable t, Object... objects) {
		logWithStack(Level.INFO, Level.DEBUG, msg, t, objects);
	}

	public void warnWithDebugStack(String msg, Throwable t, Object... objects) {
		logWithStack(Level.WARN, Level.DEBUG, msg, t, objects);
	}

	public void debugWithTraceStack(String msg, Throwable t, Object... objects) {
		logWithStack(Level.DEBUG, Level.TRACE, msg, t, objects);
	}

	/**
	 * Logs a message that holds newlines, each line as its own log line so that the log stays readable.
	 */
	public void traceWithNewlines(String msg, Object... objects) {
		logWithNewlines(Level.TRACE, msg, objects);
	}

	public void infoWithNewlines(String msg, Object... objects) {
		logWithNewlines(Level.INFO, msg, objects);
	}

	public void warnWithNewlines(String msg, Object... objects) {
		logWithNewlines(Level.WARN, msg, objects);
	}

	private void log(Level level, String msg, Object... objects) {
		if (delegate.isEnabled(level)) {
			// ParameterizedMessage takes a trailing Throwable beyond the placeholders as the
			// cause, as the class comment states.
			delegate.log(level, new ParameterizedMessage(prefix + msg, objects));
		}
	}

	private void logWithStack(Level level, Level stackLevel, String msg, Throwable t, Object... objects) {
		if (!delegate.isEnabled(level)) {
			return;
		}
		// Formatted once, up front, because the same text is logged with or without the stack.
		String formatted = prefix + processObjects(msg, objects);
		// The stack is attached only when the finer stackLevel is on. Otherwise only the message
		// line is logged.
		if (delegate.isEnabled(stackLevel)) {
			delegate.log(level, formatted, t);
		} else {
			delegate.log(level, formatted);
		}
	}

	private void logWithNewlines(Level level, String msg, Object... objects) {
		if (delegate.isEnabled(level)) {
			// Splits after formatting on \n or \r\n, so the prefix is put on every line. For
			// example, "a\r\nb" logs "a" and then "b".
			for (String line : processObjects(msg, objects).split("\\r?\\n")) {
				delegate.log(level, prefix + line);
			}
		}
	}
}
