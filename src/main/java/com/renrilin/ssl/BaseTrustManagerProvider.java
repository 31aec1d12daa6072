package com.renrilin.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Common steps of the trust manager providers: turning key stores into X509 trust managers.
 */
public abstract class BaseTrustManagerProvider implements ITrustManagerProvider {

	/**
	 * @return the X509 trust managers among the given ones, in order
	 */
	protected static List<X509TrustManager> filterToX509(TrustManager[] trustManagers) {
		// Other kinds of trust manager are dropped. The list is unmodifiable, and empty when none
		// are X509.
		return Arrays.stream(trustManagers)
				.filter(X509TrustManager.class::isInstance)
				.map(X509TrustManager.class::cast)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * @return trust managers (of the default algorithm) that trust the certificates of the loaded key store
	 */
	protected List<X509TrustManager> createTrustManagersFromKeyStore(KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The key store must be loaded before this, otherwise init fails with KeyStoreException.
		trustManagerFactory.init(keyStore);
		return filterToX509(trustManagerFactory.getTrustManagers());
	}

	/**
	 * Loads a key store that needs no stream or password, such as a platform key store.
	 */
	protected void loadKeyStore(KeyStore keyStore) throws GeneralSecurityException {
		try {
			// With a null stream and password, a platform store reads its own source, while other
			// types start empty.
			keyStore.load(null, null);
		} catch (IOException e) {
			// The IOException is rewrapped so callers handle only GeneralSecurityException.
			throw new KeyStoreException("Unable to load key store " + keyStore.getType(), e);
		}
	}

	/**
	 * Loads the key store and creates trust managers from it.
	 */
	protected List<X509TrustManager> loadTrustStore(KeyStore keyStore) throws GeneralSecurityException {
		loadKeyStore(keyStore);
		return createTrustManagersFromKeyStore(keyStore);
	}
}
