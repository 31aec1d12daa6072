package com.renrilin.queue;

/**
 * Interface for providing a generic method for reporting the size of an object.
 */
public interface ISized {
	/**
	 * Return the size of the object.
	 */
	public int size();
}
