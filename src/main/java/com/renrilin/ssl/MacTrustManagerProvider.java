/*
 * Supplies trust managers backed by the macOS Keychain, looked up as a KeychainStore key store
 * from the Apple provider. The lookup runs inside the crypto fallback's withNonFipsProviders
 * scope, and the resulting key store goes to loadTrustStore; both happen once, in the constructor.
 * Any GeneralSecurityException is logged and yields an empty list, so construction does not fail
 * on that path.
 */
package com.renrilin.ssl;

import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

public class MacTrustManagerProvider extends BaseTrustManagerProvider{

	private static final Logger log = LoggerFactory.getLogger(MacTrustManagerProvider.class, "TRUST::");
	public static final String MAC_TRUST_MANAGER = "MacTrustStore";
	private static final String MAC_KEYCHAIN_KEYSTORE_TYPE = "KeychainStore";
	private static final String MAC_KEYCHAIN_KEYSTORE_PROVIDER = "Apple";
	private final List<X509TrustManager> trustManagerList;

	public MacTrustManagerProvider(ICode42CryptoFallback cryptoFallback) {
		trustManagerList = loadMacTrustStore(cryptoFallback);
	}



	@NonFipsUsedThoughtfully(justification = "Fallback is used to get platform specific instances of key stores. " +
			"The crypto primitive operations that may be used by those key store objects will either use our Fips crypto operations, " +
			"or the platform's crypto (which should be Fips compliant if enabled)")
	private List<X509TrustManager> loadMacTrustStore(ICode42CryptoFallback cryptoFallback) {
		try {
			// getKeyStoreInstance only obtains the instance and never calls load, unlike the
			// Windows lookup. Whatever loadTrustStore does therefore runs after
			// withNonFipsProviders has returned.
			return loadTrustStore(cryptoFallback.withNonFipsProviders(this::getKeyStoreInstance));
		} catch (GeneralSecurityException e) {
			// The provider name is logged in the store-name slot. Callers then get an empty list,
			// not the single rejecting manager used elsewhere when nothing is available.
			log.warnWithDebugStack("Unable to add Trust Store: {},  Reason: {}", e, MAC_KEYCHAIN_KEYSTORE_PROVIDER,  e.toString());
			return Collections.emptyList();
		}
	}

	@NonFipsUsedThoughtfully(justification = "Fallback is used to get platform specific instances of key stores. " +
			"The crypto primitive operations that may be used by those key store objects will either use our Fips crypto operations, " +
			"or the platform's crypto (which should be Fips compliant if enabled)")
	@NotNull
	private KeyStore getKeyStoreInstance() throws KeyStoreException, NoSuchProviderException {
		return KeyStore.getInstance(MAC_KEYCHAIN_KEYSTORE_TYPE, MAC_KEYCHAIN_KEYSTORE_PROVIDER);
	}

	@Override
	public String getName() {
		return MAC_TRUST_MANAGER;
	}

	@Override
	public List<X509TrustManager> getTrustManagers() {
		return trustManagerList;
	}


}
