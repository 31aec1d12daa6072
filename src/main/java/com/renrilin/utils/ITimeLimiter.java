package com.renrilin.utils;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Callers must handle both an empty result, meaning the timeout passed, and the checked Exception
 * declared on call.
 */
public interface ITimeLimiter
{
	/**
	 * Calls the given callable. If the timeout is exceeded the returned Optional is empty.
	 *
	 * @param timeUnit the time unit of the timeout parameter
	 * @param <T> return type of Callable
	 * @return Optional containing result of callable if completed without timeout. Optional is empty if timeout occurs.
	 */
	<T> Optional<T> call(final Callable<T> callable, final long timeout, final TimeUnit timeUnit)
			throws Exception;
}
