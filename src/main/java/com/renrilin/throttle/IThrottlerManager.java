/*
 * Hands out throttler instances and sets the priority percentage that bounds their run time.
 */
package com.renrilin.throttle;

import java.util.function.BooleanSupplier;

public interface IThrottlerManager {
	IThrottlerInstance getInstance();

	IThrottlerInstance getInstance(BooleanSupplier shouldThrottleSupplier);

	void setPriority(int percentage);

	/**
	 * Information about this manager, if available.
	 */
	String getInfo();
}
