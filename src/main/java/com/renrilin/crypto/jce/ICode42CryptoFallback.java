package com.renrilin.crypto.jce;

import java.security.GeneralSecurityException;

/**
 * Runs crypto code with the non-FIPS providers available. The program that uses this library hands in the
 * implementation, since it alone knows which providers it has installed.
 */
public interface ICode42CryptoFallback {

	<T> T withNonFipsProviders(SecuritySupplier<T> supplier) throws GeneralSecurityException;

	@FunctionalInterface
	interface SecuritySupplier<T> {
		/**
		 * Lets the supplied code throw GeneralSecurityException, which withNonFipsProviders also
		 * declares.
		 */
		T get() throws GeneralSecurityException;
	}
}
