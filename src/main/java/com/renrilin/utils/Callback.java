package com.renrilin.utils;

/**
 * Receives a value, e.g. the one held by an {@link com.renrilin.utils.option.Option}.
 *
 * @param <T> the type of the value
 */
public interface Callback<T> {
	/**
	 * Receives one value and returns nothing to the caller.
	 */
	void call(T value);
}
