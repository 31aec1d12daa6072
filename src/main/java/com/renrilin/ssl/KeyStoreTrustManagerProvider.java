/*
 * Wraps a caller-supplied KeyStore as a named trust manager provider, building its X509 trust
 * managers once at construction through createTrustManagersFromKeyStore. There is no equals
 * override, so instances compare by identity.
 */
package com.renrilin.ssl;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class KeyStoreTrustManagerProvider extends BaseTrustManagerProvider {

	private static final Logger log = LoggerFactory.getLogger(KeyStoreTrustManagerProvider.class, "TRUST::");
	private final String name;
	private final List<X509TrustManager> trustManagers;

	/**
	 * Serves callers that cannot handle checked exceptions; the message carries the store name and
	 * the cause's toString.
	 */
	public static KeyStoreTrustManagerProvider createUnchecked(String name, KeyStore keyStore){
		try {
			return new KeyStoreTrustManagerProvider(name, keyStore);
		}catch (GeneralSecurityException e){
			throw new RuntimeException("Unable to add Trust Store: " + name +   "  Reason: " + e, e);
		}

	}

	public KeyStoreTrustManagerProvider(String name, KeyStore keyStore) throws GeneralSecurityException {
		this.name = name;
		trustManagers = createTrustManagersFromKeyStore(keyStore);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<X509TrustManager> getTrustManagers() {
		return trustManagers;
	}
}
