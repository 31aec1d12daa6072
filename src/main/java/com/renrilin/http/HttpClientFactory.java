/*
 * Builds Apache CloseableHttpClient instances from timeouts, a redirect flag, an optional proxy
 * and a pluggable SslValidationStrategy. Each buildHttpClient call resets one ClientBuilder held
 * by the factory, fills a RequestConfig with compression, timeouts and proxy, then asks the
 * strategy for a connection manager; an empty result leaves the Apache builder's own default
 * manager in place. Strategies that return a manager register plain sockets under "http" and their
 * own TLS socket factory under "https", differing only in trust material and hostname checks.
 * Settings for one call live in the shared builder until build() returns.
 */
package com.renrilin.http;

import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.ssl.Code42TrustManagerFactory;
import com.renrilin.ssl.ITrustManagerProvider;
import com.renrilin.ssl.WhitelistHostnameVerifier;
import com.renrilin.ssl.WhitelistTrustManagerProvider;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

public class HttpClientFactory {
    private final Supplier<RequestConfig.Builder> requestConfigBuilderSupplier;
    private final ClientBuilder clientBuilder;

    /**
     * Uses the Apache RequestConfig.custom() factory and a real ClientBuilder; the other
     * constructor lets both be replaced.
     */
    public HttpClientFactory() {
        this(RequestConfig::custom, new HttpClientFactory.ClientBuilder());
    }

    /**
     * The supplier must return a fresh RequestConfig.Builder on every get(), because each call
     * sets a proxy only when one is given and a reused builder would keep the previous call's
     * proxy.
     */
    @VisibleForTesting
    HttpClientFactory(Supplier<RequestConfig.Builder> requestConfigBuilderSupplier, ClientBuilder clientBuilder) {
        this.requestConfigBuilderSupplier = requestConfigBuilderSupplier;
        this.clientBuilder = clientBuilder;
    }

    /**
     * Builds an HttpClient for the given configuration parameters
     *
     * @param connectTimeoutInMillis    to be applied to the configuration 'connectTimeout'
     * @param socketTimeoutInMillis     to be applied to the configuration 'socketTimeout'
     * @param followRedirects           whether redirects are followed
     * @param sslValidationStrategy     strategy used to build the connection manager
     * @param proxy                     optional configuration may be absent
     *
     * @return the built http client
     */
    public CloseableHttpClient buildHttpClient(
        int connectTimeoutInMillis,
        int socketTimeoutInMillis,
        boolean followRedirects,
        SslValidationStrategy sslValidationStrategy,
        Optional<HostAndPort> proxy
    ) {
        // Reset first so redirect, config and connection-manager settings from an earlier call on
        // this factory do not carry into this client.
        clientBuilder.reset();
        org.apache.http.client.config.RequestConfig.Builder requestConfigBuilder = requestConfigBuilderSupplier.get();
        requestConfigBuilder.setContentCompressionEnabled(true);
        requestConfigBuilder.setConnectTimeout(connectTimeoutInMillis);
        requestConfigBuilder.setSocketTimeout(socketTimeoutInMillis);

        // An absent proxy leaves the request config without one; a present HostAndPort becomes an
        // HttpHost through toHttpHost.
        proxy.map(this::toHttpHost).ifPresent(requestConfigBuilder::setProxy);

        clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());

        // Redirect handling is left at the Apache default when followRedirects is true; only the
        // false case changes the builder.
        if (!followRedirects) {
            clientBuilder.disableRedirectHandling();
        }

        try {
            // Checked security failures from building TLS contexts or trust managers are wrapped
            // in an unchecked exception, so callers never see GeneralSecurityException from this
            // method.
            sslValidationStrategy.buildHttpClientConnectionManager().ifPresent(clientBuilder::setConnectionManager);
        } catch (GeneralSecurityException e) {
            throw new DebugRuntimeException("Unable to build HTTP client", e);
        }

        return clientBuilder.build();
    }

    /**
     * For example "proxy.local:3128" gives an HttpHost with port 3128, while "proxy.local" gives
     * one with no explicit port.
     */
    private HttpHost toHttpHost(HostAndPort hostAndPort) {
        if (hostAndPort.hasPort()) {
            return new HttpHost(hostAndPort.getHost(), hostAndPort.getPort());
        } else {
            // no port given, the scheme's default port applies
            return new HttpHost(hostAndPort.getHost());
        }
    }

    /**
     * Each factory method returns a strategy that decides how HTTPS connections are trusted;
     * buildHttpClientConnectionManager is invoked once per buildHttpClient call, so every client
     * gets its own connection manager.
     */
    public abstract static class SslValidationStrategy {
        /**
         * @return The built structure, or an empty structure if no special configuration is necessary (apache client defaults should be used)
         */
        protected abstract Optional<HttpClientConnectionManager> buildHttpClientConnectionManager() throws GeneralSecurityException;

        public static SslValidationStrategy standard() {
            return new StandardSslValidationStrategy();
        }

        /**
         * Disables hostname validation and certificate verification - this should only be used in a non-production environment.
         * @return strategy to disable all hostname validation and certificate verification for non-production env only.
         * @throws IllegalStateException if the application is running in a Production environment
         */
        public static SslValidationStrategy noValidationForNonProductionEnvOnly() {
            // The environment is checked when the strategy is created, not when a client is built,
            // so a strategy obtained outside production keeps working if it is kept around.
            Preconditions.checkState(!SystemProperties.isPrdEnv(), "This SsLValidationStrategy is for non-production use only!");

            return new NoVerificationSslValidationStrategy();
        }

        /**
          * Disables  hostname validation and trusts self-signed certificates for test connection mechanisms in production env.
          * 
          * @return strategy to disable all hostname validation and trust self-signed certificates for test connection itself.
          */
        public static SslValidationStrategy noValidationForProductionEnv() {
            // Shares the connection-manager setup of the no-verification strategy, including the
            // no-op hostname verifier, and only swaps the trust rule.
            return new SelfSignedSslValidationStrategy();
        }

        /**
         * Disables SNI
         * @return strategy to disable SNI
         */
        public static SslValidationStrategy sniDisabled(HostnameVerifier hostnameVerifier, ICode42CryptoFallback code42ProviderFallback) {
            return new SniDisabledSslValidationStrategy(hostnameVerifier, code42ProviderFallback);
        }

        /**
         * Builds ssl context using the providers in the list
         * @param trustStrategyProviderList - trustStrategyProviderList
         * @return CompositeSslValidationStrategy
         */
        public static SslValidationStrategy composite(List<ITrustManagerProvider> trustStrategyProviderList) {
            return new CompositeSslValidationStrategy(trustStrategyProviderList);
            }
    
        /**
         * Builds ssl context using the providers
         * @param trustStrategyProviders - providers
         * @return CompositeSslValidationStrategy
         */
        public static SslValidationStrategy composite(ITrustManagerProvider ... trustStrategyProviders) {
            // List.of takes a copy of the varargs array, rejects null providers with
            // NullPointerException and gives an unmodifiable list.
            return new CompositeSslValidationStrategy(List.of(trustStrategyProviders));
        }
    }
    
    /**
     * Returning empty means the Apache builder keeps its own default connection manager, trust
     * store and hostname verifier.
     */
    private static class StandardSslValidationStrategy extends SslValidationStrategy {
        @Override
        protected Optional<HttpClientConnectionManager> buildHttpClientConnectionManager() {
            return Optional.empty();
        }

        /**
         * All instances compare equal and share this constant hash, since the strategy has no
         * state.
         */
        @Override
        public int hashCode() {
            int result = 1;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            return true;
        }
    }

    /**
     * Accepts any server certificate chain and skips hostname checks; the trust rule comes from
     * trustStrategy() so subclasses can narrow it while keeping the socket registry below.
     */
    private static class NoVerificationSslValidationStrategy extends SslValidationStrategy {
        @Override
        protected Optional<HttpClientConnectionManager> buildHttpClientConnectionManager() throws KeyManagementException,
                NoSuchAlgorithmException, KeyStoreException {
            // The trust strategy is loaded as trust material, so certificate acceptance is decided
            // by trustStrategy() rather than the platform trust store alone.
            final SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStrategy()).build();

            // NoopHostnameVerifier accepts every host name, so a certificate issued for another
            // host is still accepted here.
            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslContext, new NoopHostnameVerifier()))
                    .build();

            // BasicHttpClientConnectionManager keeps a single connection, so a client built with
            // this strategy serves one request at a time.
            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        }

        /**
         * Accepts every chain and auth type.
         */
        protected TrustStrategy trustStrategy() {
            return (chain, authType) -> true;
        }

        /**
         * As with the standard strategy, equality is by class only, so this class and its
         * self-signed subclass never compare equal to each other.
         */
        @Override
        public int hashCode() {
            int result = 1;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            return true;
        }
    }

    /**
     * Trusts a certificate that signs itself, or one that the default trust store trusts.
     */
    private static class SelfSignedSslValidationStrategy extends NoVerificationSslValidationStrategy {
        /**
         * TrustSelfSignedStrategy accepts a chain of length one outright and otherwise defers to
         * the default trust managers loaded by SSLContexts.
         */
        @Override
        protected TrustStrategy trustStrategy() {
            return TrustSelfSignedStrategy.INSTANCE;
        }
    }

    /**
     * Uses the platform default TLS context and a caller-supplied hostname verifier, but connects
     * without passing the real target host to the TLS layer.
     */
    private static class SniDisabledSslValidationStrategy extends SslValidationStrategy {
        private final HostnameVerifier hostnameVerifier;
        private final ICode42CryptoFallback cryptoFallback;

        public SniDisabledSslValidationStrategy(HostnameVerifier hostnameVerifier, ICode42CryptoFallback cryptoFallback) {
            this.hostnameVerifier = hostnameVerifier;
            this.cryptoFallback = cryptoFallback;
        }

        @Override
        @NonFipsUsedThoughtfully(justification="SLLContext objects not used around agency data - please update if you know more.")
        protected Optional<HttpClientConnectionManager> buildHttpClientConnectionManager() throws GeneralSecurityException {
            // The default SSLContext is obtained inside cryptoFallback.withNonFipsProviders, which
            // wraps the lookup.
            SSLContext sslContext = cryptoFallback.withNonFipsProviders(() -> SSLContext.getDefault());

            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslContext, hostnameVerifier) {
                        // Overridden per socket so every HTTPS connection made through this
                        // factory goes through the host substitution below.
                        @Override
                        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
                                        throws IOException {
                            // The request's host is replaced by an HttpHost built from an empty
                            // name before delegating, so the name the TLS layer and hostname
                            // verifier receive is not the request's host; remoteAddress alone
                            // decides where the socket connects.
                            return super.connectSocket(connectTimeout, socket, new HttpHost(""), remoteAddress, localAddress, context);
                        }
                    })
                    .build();

            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        }

        /**
         * Only hostnameVerifier takes part in hashing and equality, so two strategies differing
         * only in cryptoFallback are equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((hostnameVerifier == null) ? 0 : hostnameVerifier.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SniDisabledSslValidationStrategy other = (SniDisabledSslValidationStrategy) obj;
            if (hostnameVerifier == null) {
                if (other.hostnameVerifier != null)
                    return false;
            } else if (!hostnameVerifier.equals(other.hostnameVerifier))
                return false;
            return true;
        }
    }

    /**
     * the CompositeSSLValidationStrategy invokes Code42TrustManagerFactory.build for the given providers.
     */
    private static class CompositeSslValidationStrategy extends SslValidationStrategy {
        /**
         * Providers are consulted in list order when the trust-manager factory is built; the list
         * is used as given, so later changes to it show up in later builds.
         */
        private final List<ITrustManagerProvider> trustManagerProviderList;

        public CompositeSslValidationStrategy(List<ITrustManagerProvider> trustManagerProviderList) {
            this.trustManagerProviderList = trustManagerProviderList;
        }

        @Override
        protected Optional<HttpClientConnectionManager>
                buildHttpClientConnectionManager() throws GeneralSecurityException {
            // Every provider is added to the trust-manager builder, and whitelist providers also
            // contribute fingerprints; a HashSet collapses the same fingerprint given by several
            // providers.
            Code42TrustManagerFactory.Builder builder = Code42TrustManagerFactory.builder();
            HashSet<String> fingerPrints = new HashSet<>();

            trustManagerProviderList.forEach(tmp -> {
                builder.addTrustManagerProvider(tmp);
                if (tmp instanceof WhitelistTrustManagerProvider) {
                    fingerPrints.addAll(((WhitelistTrustManagerProvider) tmp).getFingerPrints());
                }
            });
            // The trust managers produced here are the only trust source for the context, because
            // the context is reinitialised with them below.
            Code42TrustManagerFactory trustManagerFactory = builder.build();
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // init replaces whatever trust material SSLContexts.custom() set up; null key managers
            // means no client certificate is offered, and null randomness uses the platform
            // default.
            SSLContext sslContext = SSLContexts.custom().build();
            sslContext.init(null, trustManagers, null);

            RegistryBuilder<ConnectionSocketFactory> socketFactoryRegistry =
                    RegistryBuilder.<ConnectionSocketFactory>create().
                            register("http", PlainConnectionSocketFactory.INSTANCE);

            SSLConnectionSocketFactory sslConnectionSocketFactory;

            // With no whitelist provider the Apache default hostname verifier applies; with any
            // whitelist provider present, hostnames are checked by WhitelistHostnameVerifier
            // against the collected fingerprints instead.
            if (fingerPrints.isEmpty()) {
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext);
            } else {
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, new WhitelistHostnameVerifier(fingerPrints));
            }

            // "https" is registered last because its socket factory depends on the fingerprint
            // check above; "http" stays plain.
            socketFactoryRegistry.register("https", sslConnectionSocketFactory);
            return Optional.of(new BasicHttpClientConnectionManager(socketFactoryRegistry.build()));
        }

        /**
         * Equality and hashing follow the provider list, so two composites built from equal lists
         * in the same order are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CompositeSslValidationStrategy)) return false;
            CompositeSslValidationStrategy that = (CompositeSslValidationStrategy) o;
            return Objects.equals(trustManagerProviderList, that.trustManagerProviderList);
        }

        @Override
        public int hashCode() {
            return Objects.hash(trustManagerProviderList);
        }
    }

    /**
     * By building the ClientBuilder within the factory itself, we are able to keep the actual
     * CloseableHttpClient and HttpClientBuilder from having to be on the method contract.
     */
    static class ClientBuilder {
        /**
         * Holds the Apache builder being configured; it is replaced rather than cleared between
         * clients.
         */
        private HttpClientBuilder apacheBuilder = HttpClients.custom();

        public ClientBuilder() {}

        /**
         * Must be called before configuring a new client, otherwise settings from the previous
         * client remain on the builder.
         */
        public void reset() {
            apacheBuilder = HttpClients.custom();
        }

        public void disableRedirectHandling() {
            apacheBuilder.disableRedirectHandling();
        }

        public void setDefaultRequestConfig(RequestConfig config) {
            apacheBuilder.setDefaultRequestConfig(config);
        }

        public void setConnectionManager(HttpClientConnectionManager manager) {
            apacheBuilder.setConnectionManager(manager);
        }

        /**
         * Builds from the current settings without resetting, so calling build() again without
         * reset() yields a client with the same configuration.
         */
        public CloseableHttpClient build() {
            return apacheBuilder.build();
        }
    }
}
