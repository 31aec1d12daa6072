/*
 * Accumulates the total of all values fed in since the last compute. computeAndReset swaps the
 * total back to 0 in one atomic step and returns it rounded, ignoring elapsed time.
 */
package com.renrilin.utils.stats;

import com.renrilin.utils.RoundSafe;
import com.google.common.util.concurrent.AtomicDouble;

class C42StatSum extends C42Stat<Number> {

	private AtomicDouble total = new AtomicDouble(0);
	private double precision;

	C42StatSum() {
		this(100);
	}

	C42StatSum(double precision) {
		this.precision = precision;
	}

	@Override
	public void update(Number newValue) {
		total.addAndGet(newValue.doubleValue());
	}

	@Override
	double computeAndReset(long millisSinceLastCompute) {
		return RoundSafe.round(total.getAndSet(0), precision);
	}

}
