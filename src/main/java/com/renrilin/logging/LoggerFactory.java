package com.renrilin.logging;

import org.apache.logging.log4j.LogManager;

public class LoggerFactory {

	private static final CustomLogger CUSTOM_LOGGER = new CustomLogger();

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz, null);
	}

	/**
	 * @param prefix put in front of each message of the logger
	 */
	public static Logger getLogger(Class<?> clazz, String prefix) {
		// Returns a new wrapper on each call, while log4j hands back the same underlying logger
		// for a class.
		return new Logger(LogManager.getLogger(clazz), prefix);
	}

	public static CustomLogger getCustomLogger() {
		return CUSTOM_LOGGER;
	}

	/**
	 * The named loggers that are not tied to a class.
	 */
	public static class CustomLogger {
		/**
		 * The logger named "stats", without a prefix, shared by every caller.
		 */
		private final Logger statsLogger = new Logger(LogManager.getLogger("stats"), null);

		public Logger getStatsLogger() {
			return statsLogger;
		}
	}
}
