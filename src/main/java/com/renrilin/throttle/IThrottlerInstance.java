package com.renrilin.throttle;

import com.renrilin.io.Control;

/**
 * Handle obtained from IThrottlerManager that is also a Control.
 */
public interface IThrottlerInstance extends Control {
	void throttle();

	void throttle(boolean shouldClearInterruptions);

	int getPriority();

	/**
	 * Information about this instance, if available.
	 * @see IThrottlerManager#getInfo()
	 */
	String getInfo();
}
