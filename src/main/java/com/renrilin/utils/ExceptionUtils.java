/*
 * Follows a throwable's cause chain to its innermost cause; null input gives null, and the walk is
 * bounded to guard against cycles.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ExceptionUtils {
	private static final Logger log = LoggerFactory.getLogger(ExceptionUtils.class);
	static final int MAX_NESTED_EXCEPTION_DEPTH = 100;

	public static Throwable getRootCause(Throwable originalCause) {
		if (originalCause == null)
			return originalCause;

		Throwable lastCause = originalCause;

		// After 100 steps without reaching a null cause, the chain is treated as possibly circular
		// and the original throwable is returned.
		for (int i = 0; i < MAX_NESTED_EXCEPTION_DEPTH; i++){ 
			Throwable cause = lastCause.getCause();
			if (cause == null)
				return lastCause;
			lastCause = cause;
		}
		
		log.info("Possible circular reference trying to find root cause.  Returning original cause: {}", originalCause.toString());
		
		return originalCause;
	}
}
