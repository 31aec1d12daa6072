package com.renrilin.keys;

import java.io.Serializable;

/**
 * A typed id over a long. Subclasses fix the type, so that ids of different kinds are not mixed up. Equal by class and
 * value; printed as the decimal number.
 */
public abstract class AbstractGuid<T extends AbstractGuid<T>> implements Serializable, Comparable<T> {

	private static final long serialVersionUID = 1L;

	/** Subclasses set this by reflection when they read an old serialized form. */
	private long guid;

	protected AbstractGuid(long guid) {
		this.guid = guid;
	}

	protected AbstractGuid(String guid) {
		// Surrounding whitespace is trimmed. A null string throws NullPointerException; a
		// non-numeric or out-of-range one throws NumberFormatException.
		this(Long.parseLong(guid.trim()));
	}

	public long asPrimitive() {
		return guid;
	}

	@Override
	public int compareTo(T other) {
		// Numeric order. other must not be null.
		return Long.compare(guid, other.asPrimitive());
	}

	@Override
	public boolean equals(Object o) {
		// Exact class match, so two subclasses holding the same value are never equal.
		return o != null && o.getClass() == getClass() && ((AbstractGuid<?>) o).guid == guid;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(guid);
	}

	@Override
	public String toString() {
		return Long.toString(guid);
	}
}
