package com.renrilin.utils.stats;

import java.util.function.Supplier;

/**
 * Perform a calculation on the current value of some observed sources at calculate-time.
 *
 */
class C42StatObserved extends C42Stat<Object> {

	private final Supplier<? extends Number> supplier;

	C42StatObserved(Supplier<? extends Number> supplier) {
		this.supplier = supplier;
	}

	@Override
	public void update(Object delta) {
		// Values come from the supplier at compute time, so feeding data is rejected.
		throw new UnsupportedOperationException(
				"This stat is calculated at compute-time; you don't feed data packets into it.");
	}

	/**
	 * Reads the supplier on every compute; a null result throws NullPointerException.
	 */
	@Override
	double computeAndReset(long millisSinceLastCompute) {
		// read the current state of the observed-source, but do not reset it as it is always 'live'
		return supplier.get().doubleValue();
	}

}
