package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Unchecked crypto failure that carries only a message, never a cause.
 */
public class CryptoRuntimeException extends DebugRuntimeException {

	private static final long serialVersionUID = 1L;

	public CryptoRuntimeException(String message) {
		super(message);
	}
}
