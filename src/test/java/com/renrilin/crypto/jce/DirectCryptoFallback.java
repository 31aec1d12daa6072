package com.renrilin.crypto.jce;

import java.security.GeneralSecurityException;

/** What a program that has all its providers installed hands in: it runs the crypto code as it is. */
public class DirectCryptoFallback implements ICode42CryptoFallback {

	@Override
	public <T> T withNonFipsProviders(SecuritySupplier<T> supplier) throws GeneralSecurityException {
		// The supplier runs directly on the calling thread, with no provider switching.
		return supplier.get();
	}
}
