/*
 * Builds a TrustManagerFactory whose one trust manager accepts a certificate chain when any X509
 * trust manager of its providers accepts it. A Builder collects providers in order, and build
 * copies them into a CompositeSpi; init(KeyStore) can append one more provider. Each
 * getTrustManagers call gathers the providers' current trust managers into a new
 * AnyOfTrustManager, so managers taken before a later init never see that key store. Checks try
 * the managers in provider order and stop at the first that accepts.
 */
package com.renrilin.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager factory over several {@link ITrustManagerProvider}s. Its single trust manager trusts a certificate
 * chain when any trust manager of any provider trusts it.
 */
public class Code42TrustManagerFactory extends javax.net.ssl.TrustManagerFactory {

	public static final String ALGORITHM = "Code42";

	private Code42TrustManagerFactory(CompositeSpi spi) {
		// The superclass needs an SPI, a provider and an algorithm name, so every built factory
		// shares one FactoryProvider and reports the algorithm Code42.
		super(spi, FactoryProvider.INSTANCE, ALGORITHM);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final List<ITrustManagerProvider> providers = new ArrayList<>();

		private Builder() {
		}

		public Builder addTrustManagerProvider(ITrustManagerProvider provider) {
			// Null providers are refused here, so the SPI never meets one while collecting trust
			// managers.
			providers.add(Objects.requireNonNull(provider, "TrustManagerProvider must not be null"));
			return this;
		}

		public Code42TrustManagerFactory build() {
			// The SPI copies the list, so providers added to this builder afterwards do not reach
			// the built factory.
			return new Code42TrustManagerFactory(new CompositeSpi(providers));
		}
	}

	private static class CompositeSpi extends TrustManagerFactorySpi {
		private final List<ITrustManagerProvider> providers;

		CompositeSpi(List<ITrustManagerProvider> providers) {
			// A private copy isolates the SPI from the builder and lets engineInit append to it.
			this.providers = new ArrayList<>(providers);
		}

		/**
		 * The factory is set up by its builder; a key store given here is trusted as one more provider.
		 */
		@Override
		protected synchronized void engineInit(KeyStore keyStore) throws KeyStoreException {
			// A null key store is ignored, which leaves only the builder's providers.
			if (keyStore != null) {
				try {
					// Each init with a non-null store appends another provider, so two inits with
					// the same store add it twice.
					providers.add(new KeyStoreTrustManagerProvider(keyStore.getType(), keyStore));
				} catch (GeneralSecurityException e) {
					throw new KeyStoreException("Unable to trust key store " + keyStore.getType(), e);
				}
			}
		}

		@Override
		protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
			throw new InvalidAlgorithmParameterException(ALGORITHM + " trust manager factory takes no parameters");
		}

		@Override
		protected synchronized TrustManager[] engineGetTrustManagers() {
			List<X509TrustManager> trustManagers = new ArrayList<>();
			providers.forEach(provider -> trustManagers.addAll(provider.getTrustManagers()));
			// Always returns exactly one trust manager, even with no providers; its checks then
			// fail with "No trust managers configured".
			return new TrustManager[] { new AnyOfTrustManager(trustManagers) };
		}
	}

	/**
	 * Trusts a chain when one of its trust managers does.
	 */
	private static class AnyOfTrustManager extends X509ExtendedTrustManager {
		private final List<X509TrustManager> trustManagers;

		AnyOfTrustManager(List<X509TrustManager> trustManagers) {
			// An unmodifiable snapshot; List.copyOf throws NullPointerException if a provider
			// returned a null manager.
			this.trustManagers = List.copyOf(trustManagers);
		}

		@FunctionalInterface
		private interface Check {
			void check(X509TrustManager trustManager) throws CertificateException;
		}

		@FunctionalInterface
		private interface ExtendedCheck {
			void check(X509ExtendedTrustManager trustManager) throws CertificateException;
		}

		/**
		 * Runs the extended check on trust managers that offer it, else the plain one.
		 */
		private void checkAny(X509Certificate[] chain, ExtendedCheck extended, Check plain) throws CertificateException {
			// Extended managers get the form that takes the socket or engine, so their endpoint
			// checks still run; other managers get the plain form.
			checkAny(chain, tm -> {
				if (tm instanceof X509ExtendedTrustManager) {
					extended.check((X509ExtendedTrustManager) tm);
				} else {
					plain.check(tm);
				}
			});
		}

		private void checkAny(X509Certificate[] chain, Check check) throws CertificateException {
			CertificateException failure = null;
			for (X509TrustManager trustManager : trustManagers) {
				try {
					check.check(trustManager);
					// The first manager that returns without throwing decides, so later managers
					// are never consulted.
					return;
				} catch (CertificateException | RuntimeException e) {
					if (failure == null) {
						failure = new CertificateException("No trust manager trusts the certificate chain of "
								+ (chain == null || chain.length == 0 ? "<none>" : chain[0].getSubjectX500Principal()));
					}
					// Each refusal, runtime failures included, is kept as suppressed, so the
					// caller sees why every manager refused.
					failure.addSuppressed(e);
				}
			}
			// failure is still null only when there are no trust managers at all.
			throw failure != null ? failure : new CertificateException("No trust managers configured");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			checkAny(chain, tm -> tm.checkClientTrusted(chain, authType));
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			checkAny(chain, tm -> tm.checkServerTrusted(chain, authType));
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			checkAny(chain, tm -> tm.checkClientTrusted(chain, authType, socket), tm -> tm.checkClientTrusted(chain, authType));
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			checkAny(chain, tm -> tm.checkServerTrusted(chain, authType, socket), tm -> tm.checkServerTrusted(chain, authType));
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			checkAny(chain, tm -> tm.checkClientTrusted(chain, authType, engine), tm -> tm.checkClientTrusted(chain, authType));
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			checkAny(chain, tm -> tm.checkServerTrusted(chain, authType, engine), tm -> tm.checkServerTrusted(chain, authType));
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Drops issuers that several managers share and keeps first-seen order.
			Set<X509Certificate> issuers = new LinkedHashSet<>();
			for (X509TrustManager trustManager : trustManagers) {
				issuers.addAll(List.of(trustManager.getAcceptedIssuers()));
			}
			return issuers.toArray(new X509Certificate[0]);
		}
	}

	private static final class FactoryProvider extends Provider {
		private static final long serialVersionUID = 1L;
		static final FactoryProvider INSTANCE = new FactoryProvider();

		private FactoryProvider() {
			super(ALGORITHM, "1.0", "Trust manager factory over several trust manager providers");
		}
	}
}
