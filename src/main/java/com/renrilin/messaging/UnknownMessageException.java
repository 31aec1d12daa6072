package com.renrilin.messaging;

/**
 * Thrown for a message uid or type that no known message has.
 */
public class UnknownMessageException extends MessageException {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked MessageException, offered only with a message.
	 */
	public UnknownMessageException(String message) {
		super(message);
	}
}
