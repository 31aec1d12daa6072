/*
 * Supplies the current time in milliseconds through whichever implementation is given.
 */
package com.renrilin.telemetry;

public interface ITimeService {
	long currentTimeMillis();
}
