package com.renrilin.protos.api;

import com.renrilin.exception.DebugException;

/**
 * Checked exception for a protobuf message that cannot be turned into the object it stands for.
 */
public class ProtoException extends DebugException {

	private static final long serialVersionUID = 1L;

	public ProtoException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause for debugging.
	 */
	public ProtoException(String message, Throwable cause) {
		super(message, cause);
	}
}
