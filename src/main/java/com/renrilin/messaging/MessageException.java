package com.renrilin.messaging;

import com.renrilin.exception.DebugException;

/**
 * Checked exception for a message that cannot be sent, received or answered.
 */
public class MessageException extends DebugException {

	/**
	 * Checked, so callers must handle or declare it.
	 */
	private static final long serialVersionUID = 1L;

	public MessageException() {
		super();
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
