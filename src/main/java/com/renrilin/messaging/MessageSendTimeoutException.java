package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Thrown when a message takes too long to queue up to be sent to send queue.
 */
public class MessageSendTimeoutException extends DebugRuntimeException {

	private static final long serialVersionUID = 7308590985064240429L;

	/**
	 * @param cause
	 *            source of this runtime exception
	 */
	public MessageSendTimeoutException(Throwable cause) {
		// cause must not be null. Its message becomes this exception's message.
		super(cause.getMessage(), cause);
	}

	/**
	 * @param message
	 *            the detail message
	 */
	public MessageSendTimeoutException(String message) {
		super(message);
	}
}
