/*
 * Pairs a list of added items with a list of removed items, both changed in place through the
 * getters.
 */
package com.renrilin.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeltaList <T> implements Serializable, Cloneable {
	private static final long serialVersionUID = 2509171116846702823L;
	private final List<T> additions = new ArrayList<T>();
	private final List<T> removals = new ArrayList<T>();

	public DeltaList() {
	}

	/**
	 * Fills fresh lists with the other instance's elements, so later edits to either instance's
	 * lists don't reach the other.
	 */
	public DeltaList(final DeltaList<T> other) {
		additions.addAll(other.additions);
		removals.addAll(other.removals);
	}

	public List<T> getAdditions() {
		return additions;
	}

	public List<T> getRemovals() {
		return removals;
	}

	@Override
	public String toString() {
		return "DeltaList [additions=" + additions + ", removals=" + removals + "]";
	}
}
