package com.renrilin.utils;

import java.util.Objects;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<A, B> {
	private final A one;
	private final B two;

	/**
	 * Either value may be null. equals and hashCode use Objects.equals and Objects.hash, which
	 * allow nulls.
	 */
	public Pair(A one, B two) {
		this.one = one;
		this.two = two;
	}

	public static <A, B> Pair<A, B> of(A one, B two) {
		return new Pair<>(one, two);
	}

	public A getOne() {
		return one;
	}

	public B getTwo() {
		return two;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof rather than a class check, so a subclass instance with the same values
		// compares equal.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(one, other.one) && Objects.equals(two, other.two);
	}

	@Override
	public int hashCode() {
		return Objects.hash(one, two);
	}

	@Override
	public String toString() {
		return "Pair [one=" + one + ", two=" + two + "]";
	}
}
