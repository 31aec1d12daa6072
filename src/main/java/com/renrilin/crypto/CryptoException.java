/*
 * Checked exception for crypto failures such as creating or running ciphers, with an optional
 * cause.
 */
package com.renrilin.crypto;

import com.renrilin.exception.DebugException;

public class CryptoException extends DebugException {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
