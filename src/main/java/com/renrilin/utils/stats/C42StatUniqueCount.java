/*
 * Counts distinct objects seen since the last compute, using a concurrent set. Duplicates add
 * nothing, and each compute clears the set.
 */
package com.renrilin.utils.stats;

import com.google.common.collect.Sets;

import java.util.Set;

class C42StatUniqueCount extends C42Stat<Object> {

	private final Set<Object> objects = Sets.newConcurrentHashSet();

	@Override
	public void update(Object object) {
		objects.add(object);
	}

	@Override
	double computeAndReset(long millisSinceLastCompute) {
		double count = objects.size();
		objects.clear();
		return count;
	}
}
