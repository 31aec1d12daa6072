/*
 * Builds a provider whose trust managers come from the JVM's default trust store, using a
 * TrustManagerFactory for the platform's default algorithm, optionally taken from a named JCA
 * provider. The factory is initialised once in the private constructor, and its managers are kept
 * for the provider's lifetime. createUnchecked turns the checked failure into a RuntimeException.
 */
package com.renrilin.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultTrustManagerProvider extends BaseTrustManagerProvider {

	public static final String DEFAULT_TRUST_MANAGER = "DefaultTrustStore";
	private final List<X509TrustManager> trustManagers;

	public static DefaultTrustManagerProvider createUnchecked() {
		try {
			return new DefaultTrustManagerProvider();
		}catch (GeneralSecurityException e){
			throw new RuntimeException("Failed to create default trust manager provider", e);
		}
	}

	public DefaultTrustManagerProvider() throws GeneralSecurityException {
		this(TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()));
	}

	public DefaultTrustManagerProvider(String defaultTrustManagerProvider) throws GeneralSecurityException {
		// Throws NoSuchProviderException, a GeneralSecurityException, when no JCA provider is
		// registered under the given name.
		this(TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), defaultTrustManagerProvider));
	}

	private DefaultTrustManagerProvider(TrustManagerFactory trustManagerFactory) throws GeneralSecurityException{
		// The cast selects init(KeyStore) over the ManagerFactoryParameters overload, and a null
		// KeyStore makes the factory use the default trust store.
		trustManagerFactory.init((KeyStore) null);
		trustManagers = filterToX509(trustManagerFactory.getTrustManagers());
	}

	@Override
	public String getName() {
		return DEFAULT_TRUST_MANAGER;
	}

	@Override
	public List<X509TrustManager> getTrustManagers() {
		return trustManagers;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Any two instances compare equal, even when built from different JCA providers, and
		// hashCode is constant to match.
		if (!(o instanceof DefaultTrustManagerProvider)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(DEFAULT_TRUST_MANAGER);
	}
}
