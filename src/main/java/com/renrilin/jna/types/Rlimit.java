/*
 * Immutable pair of a current limit and its maximum, stored as given.
 */
package com.renrilin.jna.types;

public class Rlimit {
	private final long curr;
	private final long max;
	
	public Rlimit(long curr, long max) {
		this.curr = curr;
		this.max = max;
	}

	public long getCurr() {
		return curr;
	}

	public long getMax() {
		return max;
	}
}
