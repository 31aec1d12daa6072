/*
 * Base for named statistics and factory for every concrete kind. Each static method hands a
 * constructor to buildStat, which checks the name, builds the stat and assigns the name.
 * Subclasses accumulate input through update and, once per period, report one double from
 * computeAndReset, which also clears what they gathered. A group looks each stat up by this name,
 * so it must be set before the stat joins a group.
 */
package com.renrilin.utils.stats;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

public abstract class C42Stat<T> {

	private String name;

	private static void validate(String name) {
		Preconditions.checkArgument(name != null, "StatOp created with no name!");
	}

	/**
	 * The name is validated before the supplier runs, so a null name throws
	 * IllegalArgumentException without constructing anything.
	 */
	private static <T extends C42Stat<?>> T buildStat(String name, Supplier<T> opBuilder) {
		validate(name);
		T output = opBuilder.get();
		output.setName(name);
		return output;
	}

	public static C42StatSum sum(String name) {
		return buildStat(name, C42StatSum::new);
	}

	public static C42StatSum sum(String name, double precision) {
		return buildStat(name, () -> new C42StatSum(precision));
	}

	public static C42StatAvgSize averageSize(String name) {
		return buildStat(name, C42StatAvgSize::new);
	}

	public static C42StatAvgSize averageSize(String name, double precision) {
		// Precision is boxed here because C42StatAvgSize treats a null precision as "no rounding",
		// which the one-argument averageSize relies on.
		return buildStat(name, () -> new C42StatAvgSize(Double.valueOf(precision)));
	}

	public static C42StatAvgRate averageRate(String name, long rateInterval) {
		return buildStat(name, () -> new C42StatAvgRate(rateInterval));
	}

	public static C42StatAvgRate averageRate(String name, long rateInterval, double precision) {
		return buildStat(name, () -> new C42StatAvgRate(rateInterval, precision));
	}

	public static C42StatObserved observed(String name, Supplier<? extends Number> supplier) {
		return buildStat(name, () -> new C42StatObserved(supplier));
	}

	public static C42StatUniqueCount uniqueCount(String name) {
		return buildStat(name, C42StatUniqueCount::new);
	}

	public static C42StatMax max(String name) {
		return buildStat(name, C42StatMax::new);
	}

	public static C42StatMax max(String name, double precision) {
		return buildStat(name, () -> new C42StatMax(precision));
	}

	public static C42StatConstant constant(String name, double value) {
		return buildStat(name, () -> new C42StatConstant(value));
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	abstract void update(T value);

	abstract double computeAndReset(long millisSinceLastCompute);


}
