/*
 * Mean of the values fed in since the last compute. Each update adds to an internal sum and bumps
 * a counter. computeAndReset clears both, returns 0 when nothing arrived, and rounds only when a
 * precision was given.
 */
package com.renrilin.utils.stats;

import com.renrilin.utils.RoundSafe;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Calculate the average size per interval.
 *
 */
class C42StatAvgSize extends C42Stat<Number> {

	private final C42StatSum sum = new C42StatSum();
	private AtomicLong numUpdates = new AtomicLong(0);
	private final Double precision;

	C42StatAvgSize() {
		this(null);
	}

	C42StatAvgSize(Double precision) {
		this.precision = precision;
	}

	@Override
	public void update(Number delta) {
		sum.update(delta);
		numUpdates.addAndGet(1);
	}

	@Override
	double computeAndReset(long millisSinceLastCompute) {
		double sum = this.sum.computeAndReset(millisSinceLastCompute);
		double updates = numUpdates.getAndSet(0);
		if (updates <= 0) {
			return 0;
		} else {
			// Example: updates of 4, 6 and 11 give 21 / 3 = 7.
			double rawAvg = sum / updates;
			if (precision != null) {
				return RoundSafe.round(rawAvg, precision);
			} else {
				return rawAvg;
			}
		}
	}

}
