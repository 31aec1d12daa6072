package com.renrilin.crypto.jce;

/**
 * Unchecked wrapper for a JCE failure that should not happen, such as a missing standard algorithm.
 */
public class Code42JceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps only a cause, so the message is the cause's toString.
	 */
	public Code42JceException(Throwable cause) {
		super(cause);
	}
}
