package com.renrilin.utils;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64DecodingException extends Exception {
	private static final long serialVersionUID = -6471052311637211052L;

	/**
	 * The cause is null when the input itself was null.
	 */
	public Base64DecodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
