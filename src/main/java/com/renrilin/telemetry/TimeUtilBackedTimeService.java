/*
 * Supplies the ITimeService clock from Time.getNowInMillis, sharing the application's time source.
 */
package com.renrilin.telemetry;

import com.renrilin.utils.Time;

public class TimeUtilBackedTimeService implements ITimeService {
	@Override
	public long currentTimeMillis() {
		return Time.getNowInMillis();
	}
}
