/*
 * An unchecked messaging failure with no state of its own; both constructors pass straight to
 * DebugRuntimeException.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Unchecked exception of the messaging layer.
 */
public class MessageRuntimeException extends DebugRuntimeException {

	private static final long serialVersionUID = 1L;

	public MessageRuntimeException() {
		super();
	}

	public MessageRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
