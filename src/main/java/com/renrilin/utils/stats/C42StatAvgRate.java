/*
 * Turns a running total into a per-interval rate. Deltas go into an internal sum that is reset at
 * each compute. The sum is divided by the elapsed time expressed in rateInterval units, then
 * rounded.
 */
package com.renrilin.utils.stats;

import com.renrilin.utils.RoundSafe;

class C42StatAvgRate extends C42Stat<Number> {

	// length of a rate interval, eg 1000 for ms, 60*1000 for min
	private final long rateInterval;
	private final C42StatSum sum = new C42StatSum();
	private final double precision;

	C42StatAvgRate(long rateInterval) {
		this(rateInterval, 100);
	}

	C42StatAvgRate(long rateInterval, double precision) {
		this.rateInterval = rateInterval;
		this.precision = precision;
	}

	@Override
	public void update(Number delta) {
		sum.update(delta);
	}

	@Override
	double computeAndReset(long millisSinceLastCompute) {
		// Example: rateInterval 1000, 5000 ms elapsed and deltas totalling 50 give 50 / 5.0 = 10
		// per second.
		double rawRate = sum.computeAndReset(millisSinceLastCompute) / ((double) millisSinceLastCompute / rateInterval);
    double rate = RoundSafe.round(rawRate, precision);
    return rate;
	}

}
