/*
 * Collects trust managers from two Windows certificate stores, the root store first and then the
 * personal store, into one immutable list built in the constructor. Each store is opened and
 * loaded inside the crypto fallback's withNonFipsProviders scope and converted separately. A
 * GeneralSecurityException from one store is logged and skipped while the other is still added,
 * and if both fail the list is empty.
 */
package com.renrilin.ssl;

import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.ImmutableList;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

public class WindowsTrustManagerProvider extends BaseTrustManagerProvider {

	private static final Logger log = LoggerFactory.getLogger(WindowsTrustManagerProvider.class, "TRUST::");
	public static final String WINDOWS_TRUST_MANAGER = "WindowsTrustStore";
	private static final String WINDOWS_ROOT_CERTS_KEYSTORE_TYPE = "Windows-ROOT";
	private static final String WINDOWS_PERSONAL_CERTS_KEYSTORE_TYPE = "Windows-MY";
	private final List<X509TrustManager> trustManagerList;

	public WindowsTrustManagerProvider(ICode42CryptoFallback cryptoFallback) {
		trustManagerList = constructTrustManagerListForWindows(cryptoFallback);
	}

	private List<X509TrustManager> constructTrustManagerListForWindows(ICode42CryptoFallback cryptoFallback) {
		ImmutableList.Builder<X509TrustManager> tmBuilder = ImmutableList.builder();
		// This call order fixes the order of managers in the list: root certificates before
		// personal ones.
		addTrustStore(cryptoFallback, tmBuilder, WINDOWS_ROOT_CERTS_KEYSTORE_TYPE);
		addTrustStore(cryptoFallback, tmBuilder, WINDOWS_PERSONAL_CERTS_KEYSTORE_TYPE);
		return tmBuilder.build();
	}


	@NonFipsUsedThoughtfully(justification = "Fallback is used to get platform specific instances of key stores. " +
			"The crypto primitive operations that may be used by those key store objects will either use our Fips crypto operations, " +
			"or the platform's crypto (which should be Fips compliant if enabled)")
	private void addTrustStore(ICode42CryptoFallback cryptoFallback, ImmutableList.Builder<X509TrustManager> tmBuilder, String trustStoreName) {
		try {
			KeyStore winTrustStore = cryptoFallback.withNonFipsProviders(() -> getKeyStoreInstance(trustStoreName));
			// addAll runs only after createTrustManagersFromKeyStore returns, so a failing store
			// adds nothing to the shared builder.
			tmBuilder.addAll(createTrustManagersFromKeyStore(winTrustStore));
		} catch (GeneralSecurityException e) {
			// Exceptions other than GeneralSecurityException are not caught here and abort
			// construction.
			log.warnWithDebugStack("Unable to add Trust Store: {},  Reason: {}", e, trustStoreName,  e.toString());
		}
	}

	@NonFipsUsedThoughtfully(justification = "Fallback is used to get platform specific instances of key stores. " +
			"The crypto primitive operations that may be used by those key store objects will either use our Fips crypto operations, " +
			"or the platform's crypto (which should be Fips compliant if enabled)")
	@NotNull
	private KeyStore getKeyStoreInstance(String trustStoreName) throws GeneralSecurityException {
		// Only the type is given, so the first registered provider supporting "Windows-ROOT" or
		// "Windows-MY" is used. Loading also happens here, still inside the fallback scope.
		KeyStore keyStore = KeyStore.getInstance(trustStoreName);
		loadKeyStore(keyStore);
		return keyStore;
	}

	@Override
	public String getName() {
		return WINDOWS_TRUST_MANAGER;
	}

	@Override
	public List<X509TrustManager> getTrustManagers() {
		return trustManagerList;
	}
}
