/*
 * Tracks the largest value seen since the last compute. It starts from 0, so negative inputs never
 * register. The maximum is returned rounded and set back to 0.
 */
package com.renrilin.utils.stats;

import com.renrilin.utils.RoundSafe;
import com.google.common.util.concurrent.AtomicDouble;

class C42StatMax extends C42Stat<Number> {

	private AtomicDouble max = new AtomicDouble(0);

  private final double precision;
  
	C42StatMax() {
	  this(1E6);
	}
  
	C42StatMax(double precision) {
	  this.precision = precision;
	}

	@Override
	public void update(Number newValue) {
		if (newValue.doubleValue() > max.get()) {
			max.set(newValue.doubleValue());
		}
	}

	@Override
	double computeAndReset(long millisSinceLastCompute) {
		return RoundSafe.round(max.getAndSet(0), precision);
	}

}
