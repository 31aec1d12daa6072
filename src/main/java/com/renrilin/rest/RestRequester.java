/*
 * Builds and sends HTTP requests to a server addressed by a URL prefix plus an optional API
 * prefix. RestRequesterBuilder collects connection settings: proxies or a PAC file, timeout, SSL
 * validation, default credentials and the serializer. The built RestRequester keeps them immutably
 * and hands out a RequestBuilder for each call. A RequestBuilder gathers path and query
 * parameters, headers, a body or multipart parts, and an auth provider. Its execute method turns
 * these into an Apache HttpClient request and passes it back to makeRequest. makeRequest tries
 * each proxy in order until one answers.
 */
package com.renrilin.rest;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.http.HttpClientFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.BasicAuthUtils;
import com.renrilin.net.EndpointLoginAuthenticator;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.renrilin.ssl.DefaultTrustManagerProvider;
import com.renrilin.ssl.ITrustManagerProvider;
import com.renrilin.ssl.PlatformTrustManagerProvider;
import com.renrilin.ssl.WhitelistTrustManagerProvider;
import com.renrilin.user.IRestRequestIdentity;
import com.renrilin.user.IUsernamed;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provides an easy interface for making REST requests. Once built, a RestRequester can be reused to make HTTP requests.
 * 
 */
public class RestRequester {

    private static final Logger log = LoggerFactory.getLogger(RestRequester.class);
    /**
     * Password used by basicAuth when a username is given without a password, including through
     * username() and as(IUsernamed).
     */
    private static final String DEFAULT_PASSWORD = "asdfasdf";
    /**
     * Timeout value set by neverTimeout(); it is passed to the HTTP client factory like any other
     * timeout.
     */
    private static final long NO_TIMEOUT = 0L;
    /**
     * Default timeout of 60000 ms, which is 60 seconds, used unless the builder overrides it.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 60000L;

    /**
     * Scheme, host and port prepended verbatim to every request path in urlFromQueryParams; it is
     * never empty-checked and must not be null.
     */
    private final String urlPrefix;
    /**
     * Segment put in front of every relative URL by getCompleteRelativeUrl; an empty string means
     * no prefix.
     */
    private final String apiPrefix;
    /**
     * Explicit proxy list; when non-empty it takes precedence and build() forbids combining it
     * with a PAC file.
     */
    private final List<ProxyAddressOrDirect> proxyAddresses;
    private final Optional<Path> proxyAutoConfigFile;
    /**
     * When true, each new RequestBuilder starts with basic auth from the default credentials;
     * otherwise it starts with requestAuthProvider.
     */
    private final boolean defaultToBasicAuth;
    private final String defaultUsername;
    private final String defaultPassword;
    private final long timeoutMillis;
    /**
     * Together with useInProduction, selects the SSL validation strategy in getSslStrategy.
     */
    private final boolean verifySsl;
    private final boolean useInProduction;
    private final String userAgent;
    /**
     * Providers combined into a composite SSL strategy, used only when verifySsl is true and this
     * list is non-empty.
     */
    private final List<ITrustManagerProvider> trustManagerProviders;
    private final RequestAuthProvider requestAuthProvider;
    private final IRestSerializerDeserializer serializerDeserializer;
    private final HttpClientFactory httpClientFactory;
    private final ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

    /**
     * HEAD is declared here but left out of RequestBuilder.supportedMethods, so no builder can be
     * created for it.
     */
    private enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS
    }

    /**
     * Null checks run here rather than in the builder, so a missing urlPrefix only fails at
     * build(); username, password, user agent and trust providers may be null or empty.
     */
    protected RestRequester(RestRequesterBuilder builder) {
        this.urlPrefix = Objects.requireNonNull(builder.urlPrefix);
        this.apiPrefix = Objects.requireNonNull(builder.apiPrefix);
        this.proxyAddresses = Objects.requireNonNull(builder.proxyAddresses);
        this.proxyAutoConfigFile = Objects.requireNonNull(builder.proxyAutoConfigFile);
        this.defaultToBasicAuth = builder.defaultToBasicAuth;
        this.defaultUsername = builder.defaultUsername;
        this.defaultPassword = builder.defaultPassword; // can be null
        this.timeoutMillis = builder.timeoutMillis;
        this.verifySsl = builder.verifySsl;
        this.useInProduction = builder.useInProduction;
        this.requestAuthProvider = Objects.requireNonNull(builder.requestAuthProvider);
        this.serializerDeserializer = Objects.requireNonNull(builder.serializerDeserializer);
        this.httpClientFactory = Objects.requireNonNull(builder.httpClientFactory);
        this.proxyAutoConfigEvaluator = Objects.requireNonNull(builder.proxyAutoConfigEvaluator);
        this.userAgent = builder.userAgent;
        this.trustManagerProviders = builder.trustManagerProviders;
    }

    /**
     * Without a user agent, RequestBuilder sends no User-Agent header, because it only adds one
     * when the value is non-blank.
     */
    public static RestRequesterBuilder newBuilder() {
        return new RestRequesterBuilder((String) null);
    }

    public static RestRequesterBuilder newBuilder(String userAgent) {
        return new RestRequesterBuilder(userAgent);
    }

    /**
     * Fluent API used to build a RestRequester.
     */
    public static class RestRequesterBuilder {

        /**
         * Has no default, so build() throws NullPointerException unless urlPrefix or one of the
         * localhost methods was called.
         */
        private String urlPrefix;
        private String apiPrefix = "";
        private List<ProxyAddressOrDirect> proxyAddresses = ImmutableList.of();
        private Optional<Path> proxyAutoConfigFile = Optional.<Path>empty();
        private boolean defaultToBasicAuth = true;
        private String defaultUsername;
        private String defaultPassword;
        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private boolean verifySsl = true;
        private boolean useInProduction = false;
        private final String userAgent;
        /**
         * No-op provider: with skipDefaultBasicAuth() and no authProvider(), requests carry no
         * Authorization header.
         */
        private RequestAuthProvider requestAuthProvider = (ctx, req) -> {};
        private IRestSerializerDeserializer serializerDeserializer = new JsonSerializerDeserializer();
        private HttpClientFactory httpClientFactory = new HttpClientFactory();
        private ProxyAutoConfigEvaluator proxyAutoConfigEvaluator = new ProxyAutoConfigEvaluator();
        private final List<ITrustManagerProvider> trustManagerProviders;

        /**
         * Each builder starts with its own empty trust-manager list, and addTrustManagerProvider
         * appends to it.
         */
        protected RestRequesterBuilder(String userAgent) {
            this.userAgent = userAgent;
            this.trustManagerProviders = new ArrayList<ITrustManagerProvider>();
        }

        /**
         * Copies every setting of an existing requester so as() and usingJson() can change one
         * field and rebuild. The trust-manager list is shared by reference, not copied.
         */
        private RestRequesterBuilder(RestRequester restRequester) {
            this.urlPrefix = restRequester.urlPrefix;
            this.apiPrefix = restRequester.apiPrefix;
            this.proxyAddresses = restRequester.proxyAddresses;
            this.proxyAutoConfigFile = restRequester.proxyAutoConfigFile;
            this.defaultToBasicAuth = restRequester.defaultToBasicAuth;
            this.defaultUsername = restRequester.defaultUsername;
            this.defaultPassword = restRequester.defaultPassword;
            this.timeoutMillis = restRequester.timeoutMillis;
            this.verifySsl = restRequester.verifySsl;
            this.useInProduction = restRequester.useInProduction;
            this.requestAuthProvider = restRequester.requestAuthProvider;
            this.serializerDeserializer = restRequester.serializerDeserializer;
            this.httpClientFactory = restRequester.httpClientFactory;
            this.proxyAutoConfigEvaluator = restRequester.proxyAutoConfigEvaluator;
            this.userAgent = restRequester.userAgent;
            this.trustManagerProviders = restRequester.trustManagerProviders;
        }

        /**
         * Points the URL prefix at a secure instance running on localhost. Uses auto-login as 'admin/admin'
         */
        public RestRequesterBuilder toSecureLocalhost(int port) {
            return toLocalhost("https", port);
        }

        /**
         * Points the URL prefix at a non-secure instance running on localhost. Uses auto-login as 'admin/admin'
         */
        public RestRequesterBuilder toNonSecureLocalhost(int port) {
            return toLocalhost("http", port);
        }

        private RestRequesterBuilder toLocalhost(String protocol, int port) {
            this.urlPrefix = constructUrlPrefix(protocol, "localhost", port, "");
            this.defaultUsername = "admin";
            this.defaultPassword = "admin";
            return this;
        }

        public RestRequesterBuilder urlPrefix(String urlPrefix) {
            this.urlPrefix = Objects.requireNonNull(urlPrefix);
            return this;
        }

        public RestRequesterBuilder apiPrefix(String apiPrefix) {
            this.apiPrefix = Objects.requireNonNull(apiPrefix);
            return this;
        }

        /**
         * Providers accumulate in call order; calling this or whitelistSslCertFingerprints again
         * appends rather than replaces.
         */
        public RestRequesterBuilder addTrustManagerProvider(ITrustManagerProvider trustManagerProvider) {
            this.trustManagerProviders
                    .add(Objects.requireNonNull(trustManagerProvider, "TrustManagerProvider must not be null"));
            return this;
        }

        /**
         * Copied into an immutable list, so later changes to the caller's collection have no
         * effect.
         */
        public RestRequesterBuilder proxyAddresses(Collection<ProxyAddressOrDirect> proxyAddresses) {
            this.proxyAddresses = ImmutableList.copyOf(proxyAddresses);
            return this;
        }

        /**
         * A null path clears any earlier PAC file, because it becomes an empty Optional.
         */
        public RestRequesterBuilder proxyAutoConfigFile(java.nio.file.Path proxyAutoConfigFile) {
            this.proxyAutoConfigFile = Optional.ofNullable(proxyAutoConfigFile);
            return this;
        }

        public RestRequesterBuilder defaultUsername(String defaultUsername) {
            this.defaultUsername = Objects.requireNonNull(defaultUsername);
            return this;
        }

        public RestRequesterBuilder defaultPassword(String defaultPassword) {
            this.defaultPassword = Objects.requireNonNull(defaultPassword);
            return this;
        }

        /**
         * Only turns off the default basic auth; unless authProvider() is also called, the no-op
         * requestAuthProvider is what new request builders get.
         */
        public RestRequesterBuilder skipDefaultBasicAuth() {
            this.defaultToBasicAuth = false;
            return this;
        }

        public RestRequesterBuilder neverTimeout() {
            return timeoutMillis(NO_TIMEOUT);
        }

        /**
         * Presumes you know the request you're going to make should take longer than the default timeout.
         * 
         * @param timeoutMillis
         *            Number of millis to wait until the request times out
         */
        public RestRequesterBuilder timeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Also turns off default basic auth, so that RequestBuilder's constructor installs this
         * provider instead of the basic-auth lambda.
         */
        public RestRequesterBuilder authProvider(RequestAuthProvider requestAuthProvider) {
            this.defaultToBasicAuth = false;
            this.requestAuthProvider = requestAuthProvider;
            return this;
        }

        /**
         * Both this and allowSelfSignedCerts disable verification; they differ only in
         * useInProduction, which makes getSslStrategy choose between two no-validation strategies.
         */
        public RestRequesterBuilder doNotVerifySsl() {
            this.verifySsl = false;
            this.useInProduction = false;
            return this;
        }

        public RestRequesterBuilder allowSelfSignedCerts() {
            this.verifySsl = false;
            this.useInProduction = true;
            return this;
        }

        /**
         * It will also add the default trust manager as a non-whitelisted fallback so that if the fingerprint is not
         * whitelisted, the default behavior is used.
         */
        public RestRequesterBuilder whitelistSslCertFingerprints(ICode42CryptoFallback cryptoFallback,
                Collection<String> fingerprints) {
            // Both arguments are checked before any provider is added, so a null argument leaves
            // the list unchanged.
            ICode42CryptoFallback validCryptoFallback = Objects.requireNonNull(cryptoFallback,
                    "Crypto-fallback is required for whitelist fingerprints.");
            Collection<String> whitelistedSslCertFingerprints = Objects.requireNonNull(fingerprints,
                    "Cert fingerprints are required for whitelist fingerprints.");
            // create the provider that will check for the certificate whitelist
            addTrustManagerProvider(new WhitelistTrustManagerProvider(whitelistedSslCertFingerprints));
            // add the default case to aid in building of composite
            addTrustManagerProvider(DefaultTrustManagerProvider.createUnchecked());
            // add the platform trust manager
            addTrustManagerProvider(new PlatformTrustManagerProvider(validCryptoFallback));
            // Three providers are appended in the order whitelist, default, platform; with no
            // other calls the composite strategy receives exactly this list.
            return this;
        }

        public RestRequesterBuilder usingJson() {
            return serializerDeserializer(new JsonSerializerDeserializer());
        }

        public RestRequesterBuilder serializerDeserializer(IRestSerializerDeserializer serializerDeserializer) {
            this.serializerDeserializer = Objects.requireNonNull(serializerDeserializer);
            return this;
        }

        /**
         * Package-private so code in the same package can substitute the HTTP client factory; it
         * has no null check.
         */
        RestRequesterBuilder httpClientFactory(HttpClientFactory httpClientFactory) {
            this.httpClientFactory = httpClientFactory;
            return this;
        }

        RestRequesterBuilder proxyAutoConfigEvaluator(ProxyAutoConfigEvaluator proxyAutoConfigEvaluator) {
            this.proxyAutoConfigEvaluator = proxyAutoConfigEvaluator;
            return this;
        }

        public RestRequester build() {
            // The explicit proxy list and the PAC file are alternatives: getProxyAddresses would
            // silently ignore the PAC file, so the combination is rejected here.
            if (!this.proxyAddresses.isEmpty() && this.proxyAutoConfigFile.isPresent()) {
                throw new IllegalStateException("Proxy addresses and a PAC file cannot both be specified");
            }
            return new RestRequester(this);
        }

        private static String constructUrlPrefix(String protocol, String host, int port, String file) {
            try {
                return new URL(protocol, host, port, file).toExternalForm();

            } catch (MalformedURLException e) {
                // Wraps the checked MalformedURLException so the fluent builder methods need not
                // declare it.
                throw new DebugRuntimeException(
                        "Unable to construct url prefix; protocol={}, host={}, port={}, file={}", protocol, host, port,
                        file, e);
            }
        }

    }

    /**
     * Exists so the per-proxy lambda in makeRequest can throw IOException, which the standard
     * java.util.function types cannot declare.
     */
    @FunctionalInterface
    private static interface ProxyAwareRestRequester {
        public RestHttpResponse makeRequest(ProxyAddressOrDirect proxyAddressOrDirect) throws IOException;
    }

    /*
     * RequestAuthProvider allows the requesting party to dynamically augment a request with authentication, such as a
     * header or a query parameter.
     */
    @FunctionalInterface
    public static interface RequestAuthProvider {
        /**
         * Called once per execute, after the HttpUriRequest is built and before the builder's
         * headers are copied onto it.
         */
        public void addAuthentication(RequestBuilder ctx, HttpUriRequest request);
    }

    /**
     * Returns a new requester with these default credentials and leaves this one unchanged. A null
     * password fails in defaultPassword(), and basic auth only uses them if defaultToBasicAuth is
     * still true.
     */
    public RestRequester as(String username, String password) {
        return new RestRequesterBuilder(this)
                .defaultUsername(username)
                .defaultPassword(password)
                .build();
    }

    public RestRequester usingJson() {
        return using(new JsonSerializerDeserializer());
    }

    private RestRequester using(final IRestSerializerDeserializer serializerDeserializer) {
        return new RestRequesterBuilder(this)
                .serializerDeserializer(serializerDeserializer)
                .build();
    }

    /**
     * Decision order: verification off gives a no-validation strategy chosen by useInProduction;
     * otherwise any trust providers give a composite; otherwise the standard strategy.
     */
    private HttpClientFactory.SslValidationStrategy getSslStrategy(boolean sslVerify, boolean useInProduction) {
        if (!sslVerify) {
            if (useInProduction) {
                return HttpClientFactory.SslValidationStrategy.noValidationForProductionEnv();
            }
            return HttpClientFactory.SslValidationStrategy.noValidationForNonProductionEnvOnly();
        }

        if (!trustManagerProviders.isEmpty()) {
            return HttpClientFactory.SslValidationStrategy.composite(trustManagerProviders);
        }

        return HttpClientFactory.SslValidationStrategy.standard();
    }

    /**
     * Executes the request, trying each configured proxy in turn until one succeeds.
     */
    protected RestHttpResponse makeRequest(
            final HttpUriRequest request,
            final boolean allowRedirects,
            final boolean sslVerify,
            final boolean useInProduction,
            final String downloadFilePath,
            final IRestSerializerDeserializer serializerDeserializer) {

        // Builds a new client per attempt, closed by try-with-resources. The SSL strategy and
        // proxy list are computed once and reused for every attempt. The timeout is narrowed to
        // int and passed for both timeout arguments.
        final int timeoutMillisAsInt = (int) this.timeoutMillis;
        final HttpClientFactory.SslValidationStrategy sslStrategy = getSslStrategy(sslVerify, useInProduction);

        // Never empty, which the subList and get calls below rely on.
        final List<ProxyAddressOrDirect> proxyAddressOrDirects = getProxyAddresses(request);

        // Each call makes one attempt through one proxy or directly. An IOException propagates to
        // the loop below, which decides whether to retry.
        final ProxyAwareRestRequester requester = (proxyAddressOrDirect) -> {

            Optional<HostAndPort> proxyAddress = proxyAddressOrDirect.getProxyAddress();

            proxyAddress.ifPresent(proxyHostAndPort -> {
                log.debug("Making call to {} with proxy={}", request.getURI(), proxyHostAndPort);
            });

            // An empty proxyAddress is passed through as-is and denotes a direct connection.
            try (CloseableHttpClient client = httpClientFactory.buildHttpClient(timeoutMillisAsInt, timeoutMillisAsInt,
                    allowRedirects, sslStrategy, proxyAddress)) {

                // Download handling needs a non-blank path and a GET. download() always creates a
                // GET, so other methods fall through to the normal execute.
                if (StringUtils.isNotBlank(downloadFilePath) && request.getMethod().equals(HttpMethod.GET.toString())) {
                    // Special response handler for handling downloads so using a special instance of the
                    // IRestSerializerDeserializer
                    IRestSerializerDeserializer downloadSerializer = new DownloadSerializerDeserializer();
                    // Replaces the Accept header set in execute with the download serializer's
                    // media type.
                    request.setHeader(HttpHeaders.ACCEPT, downloadSerializer.getMediaType().toString());
                    // The response handler receives the target path, and the returned
                    // RestHttpResponse uses the download serializer instead of the one passed in.
                    return new RestHttpResponse(
                            client.execute(request, new DownloadResponseHandler(downloadFilePath)),
                            downloadSerializer);
                } else {
                    return new RestHttpResponse(client.execute(request), serializerDeserializer);
                }
            }
        };

        // every proxy but the last falls through to the next one on failure
        for (ProxyAddressOrDirect proxy : proxyAddressOrDirects.subList(0, proxyAddressOrDirects.size() - 1)) {
            // Only IOException moves on to the next proxy; runtime exceptions from any attempt end
            // the loop and propagate at once.
            try {
                return requester.makeRequest(proxy);

            } catch (IOException e) {
                // With proxies [A, B], a failure through A is logged here and B is tried next.
                log.infoWithDebugStack("Unable to make request to {} using proxy address {}, trying the next proxy", e,
                        request.getURI(), proxy);
            }
        }

        // the last one is the final chance, so its failure is thrown
        try {
            // With a single entry, the loop above runs zero times and this is the only attempt.
            return requester.makeRequest(proxyAddressOrDirects.get(proxyAddressOrDirects.size() - 1));

        } catch (IOException e) {
            // Converts the checked IOException of the final attempt into the unchecked
            // RequestFailedException.
            throw new RequestFailedException("Failed to execute HTTP request {}", request, e);
        }
    }

    /**
     * Precedence is the explicit list, then the PAC file, then a direct connection. Every branch
     * returns at least one entry.
     */
    private List<ProxyAddressOrDirect> getProxyAddresses(HttpUriRequest request) {
        if (!proxyAddresses.isEmpty()) {
            return proxyAddresses;
        }

        if (proxyAutoConfigFile.isPresent()) {
            Path pacFile = proxyAutoConfigFile.get();

            URI uri = request.getURI();
            String url = uri.toString();
            String host = uri.getHost();
            log.debug("Determine proxy addresses from {} given url={}, host={}", pacFile, url, host);

            // The PAC file is evaluated for each request, using that request's full URL and host.
            List<ProxyAddressOrDirect> proxies = proxyAutoConfigEvaluator.getProxies(pacFile, url, host);
            // A PAC result with no entries falls back to a direct connection, keeping the list
            // non-empty.
            if (proxies.isEmpty()) {
                return ImmutableList.of(ProxyAddressOrDirect.direct());
            }
            return proxies;
        }

        // No proxy configured: connect directly (default behavior)
        return ImmutableList.of(ProxyAddressOrDirect.direct());
    }

    private RequestBuilder forMethod(HttpMethod method, String relativeUrl) {
        return forMethod(method, relativeUrl, null);
    }

    /**
     * downloadFilePath is null for every verb except download(); the constructor only keeps it
     * when non-blank.
     */
    private RequestBuilder forMethod(HttpMethod method, String relativeUrl, String downloadFilePath) {
        String completedRelativeUrl = getCompleteRelativeUrl(relativeUrl);
        return new RequestBuilder(method, completedRelativeUrl, userAgent, this, downloadFilePath);
    }

    /**
     * With apiPrefix "api/v1", both "/users" and "users" become "api/v1/users". With an empty
     * prefix the URL is returned untouched, leading slash included.
     */
    private String getCompleteRelativeUrl(String url) {
        if (apiPrefix.isEmpty()) {
            return url;
        }
        // Strips a single leading slash so joining with "/" never produces a double slash; a URL
        // starting with "//" keeps one slash.
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        return apiPrefix + "/" + url;
    }

    public RequestBuilder download(String relativeUrl, String outputFilePath) {
        return forMethod(HttpMethod.GET, relativeUrl, outputFilePath);
    }

    public RequestBuilder get(String relativeUrl) {
        return forMethod(HttpMethod.GET, relativeUrl);
    }

    public RequestBuilder patch(String relativeUrl) {
        return forMethod(HttpMethod.PATCH, relativeUrl);
    }

    public RequestBuilder put(String relativeUrl) {
        return forMethod(HttpMethod.PUT, relativeUrl);
    }

    public RequestBuilder post(String relativeUrl) {
        return forMethod(HttpMethod.POST, relativeUrl);
    }

    public RequestBuilder delete(String relativeUrl) {
        return forMethod(HttpMethod.DELETE, relativeUrl);
    }

    public RequestBuilder options(String relativeUrl) {
        return forMethod(HttpMethod.OPTIONS, relativeUrl);
    }

    /**
     * A RequestBuilder is where HTTP requests to the resource server are built up and executed.
     */
    public static class RequestBuilder {

        /**
         * HEAD is absent, so the Preconditions check in the constructor rejects it with
         * IllegalArgumentException.
         */
        private final static List<HttpMethod> supportedMethods = ImmutableList.of(HttpMethod.GET, HttpMethod.PUT,
                HttpMethod.PATCH, HttpMethod.POST, HttpMethod.DELETE, HttpMethod.OPTIONS);

        private final HttpMethod requestMethod;
        /**
         * Not final because pathParameter(String) appends segments to it.
         */
        private String relativeUrl;
        /**
         * A LinkedListMultimap keeps insertion order and repeated keys, so a=1 then a=2 becomes
         * "a=1&a=2".
         */
        private final Multimap<String, String> queryParameters = LinkedListMultimap.create();
        /**
         * A plain HashMap: one value per name, the last call wins, and headers are added in no
         * fixed order.
         */
        private final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Mutually exclusive with multipartBuilder; body() and multipartPart() each throw if the
         * other is already set.
         */
        private Object body = null;
        private MultipartEntityBuilder multipartBuilder = null;
        private RequestAuthProvider authProvider;
        /**
         * False by default, so each request follows no redirects unless allowRedirects(true) is
         * called.
         */
        private boolean allowRedirects = false;
        private final RestRequester restRequester;
        private String downloadFilePath;
        /**
         * Placeholder values substituted into "{name}" tokens only at execute time, so they may be
         * set before or after the path is known.
         */
        private final Map<String, String> pathParameterMap = new HashMap<>();

        private RequestBuilder(HttpMethod requestMethod, String relativeUrl, String userAgent,
                RestRequester restRequester, String downloadFilePath) {
            Preconditions.checkArgument(supportedMethods.contains(requestMethod),
                    "Unsupported request method %s - go add it to %s!",
                    requestMethod,
                    RestRequester.class.getSimpleName());
            this.requestMethod = requestMethod;
            this.relativeUrl = relativeUrl;
            this.restRequester = restRequester;
            // basicAuth(null, null) makes the lambda read the requester's default username and
            // password when execute runs.
            if (this.restRequester.defaultToBasicAuth) {
                basicAuth(null, null);
            } else {
                this.authProvider = restRequester.requestAuthProvider;
            }
            // A blank user agent adds no User-Agent header; header() can still set one, since it
            // writes to the same map.
            if (StringUtils.isNotBlank(userAgent)) {
                headers.put(HttpHeaders.USER_AGENT, userAgent);
            }
            if (StringUtils.isNotBlank(downloadFilePath)) {
                this.downloadFilePath = downloadFilePath;
            }
        }

        /**
         * Appends a segment: "users" then pathParameter("42") gives "users/42". The value is not
         * URL-encoded.
         */
        public RequestBuilder pathParameter(String pathParameter) {
            relativeUrl = relativeUrl + "/" + pathParameter;
            return this;
        }

        /**
         * A null value becomes an empty string, so "computers/{guid}" with guid null becomes
         * "computers/". Reusing a name overwrites the earlier value.
         */
        public RequestBuilder pathParameter(String name, Object value) {
            pathParameterMap.put(
                    Objects.requireNonNull(name, "Path parameter name must not be null"),
                    value == null ? "" : String.valueOf(value));

            return this;
        }

        /**
         * Calls toString(), so a null argument throws NullPointerException.
         */
        public RequestBuilder pathParameter(Object pathParameter) {
            return pathParameter(pathParameter.toString());
        }

        /**
         * A body is rejected on GET. It is only attached for PATCH, POST and PUT, since only those
         * cases in execute call setEntity.
         */
        public RequestBuilder body(Object body) {
            if (requestMethod == HttpMethod.GET) {
                throw new IllegalStateException("GET requests don't have bodies.");
            }
            if (multipartBuilder != null) {
                throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
            }
            this.body = body;
            return this;
        }

        /**
         * Creates the multipart builder on the first part; later parts, even with the same name,
         * are added to it.
         */
        private RequestBuilder multipartPart(String name, ContentBody contentBody) {
            if (requestMethod == HttpMethod.GET) {
                throw new IllegalStateException("GET requests don't have bodies.");
            }
            if (body != null) {
                throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
            }
            if (multipartBuilder == null) {
                multipartBuilder = MultipartEntityBuilder.create();
            }
            multipartBuilder.addPart(name, contentBody);
            return this;
        }

        public RequestBuilder multipartPart(String name, InputStream contentBody, String fileName) {
            return multipartPart(name, new InputStreamBody(contentBody, fileName));
        }

        /**
         * String parts are sent as text/plain.
         */
        public RequestBuilder multipartPart(String name, String value) {
            return multipartPart(name, new StringBody(value, ContentType.TEXT_PLAIN));
        }

        public RequestBuilder multipartPart(String name, File file) {
            return multipartPart(name, new FileBody(file));
        }

        public RequestBuilder queryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        /**
         * String.valueOf turns null into the literal text "null" rather than dropping the
         * parameter.
         */
        public RequestBuilder queryParameter(String key, Object value) {
            return queryParameter(key, String.valueOf(value));
        }

        /**
         * Removes every value for the key first, so ids=1, ids=2 followed by
         * resetQueryParameter("ids", 3) leaves only ids=3.
         */
        public RequestBuilder resetQueryParameter(String key, Object value) {
            queryParameters.removeAll(key);
            return this.queryParameter(key, value);
        }

        public RequestBuilder header(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * Builds "name=value" into the Cookie header. Since headers holds one value per name, a
         * second cookie() call replaces the first.
         */
        public RequestBuilder cookie(Cookie cookie) {
            String headerValue = cookie.getName() + "=" + cookie.getValue();
            return header(javax.ws.rs.core.HttpHeaders.COOKIE, headerValue);
        }

        /**
         * Replaces any auth set before, including the default basic auth installed by the
         * constructor.
         */
        public RequestBuilder authProvider(RequestAuthProvider provider) {
            this.authProvider = Objects.requireNonNull(provider);
            return this;
        }

        public RequestBuilder noAuthentication() {
            this.authProvider = (ctx, req) -> {};
            return this;
        }

        /**
         * The credentials are resolved when execute runs. A null username takes both default
         * username and default password, ignoring the password argument. A username with a null
         * password gets DEFAULT_PASSWORD.
         */
        public RequestBuilder basicAuth(String username, String password) {
            this.authProvider = (ctx, req) -> {
                String effectiveUserName;
                String effectivePassword;
                if (username == null) {
                    effectiveUserName = restRequester.defaultUsername;
                    effectivePassword = restRequester.defaultPassword;
                } else {
                    effectiveUserName = username;
                    effectivePassword = password == null ? DEFAULT_PASSWORD : password;
                }
                // addHeader is used, so any Authorization value in the headers map is added as a
                // further header.
                req.addHeader(HttpHeaders.AUTHORIZATION,
                        BasicAuthUtils.toAuthorizationHeader(effectiveUserName, effectivePassword));
            };
            return this;
        }

        /**
         * A fresh authenticator builds the header on each execute from the captured guid, key and
         * date.
         */
        public RequestBuilder endpointAuth(long computerGuid, String loginKey, Long authDate) {
            this.authProvider = (ctx, req) -> {
                EndpointLoginAuthenticator utils = new EndpointLoginAuthenticator();
                log.trace("Attempted to create a endpointToken.");
                req.addHeader(HttpHeaders.AUTHORIZATION, utils.toAuthorizationHeader(computerGuid, loginKey, authDate));
            };
            return this;
        }

        public RequestBuilder bearerAuth(final String token) {
            this.authProvider = (ctx, req) -> {
                req.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
            };
            return this;
        }

        /**
         * Fails fast on null because a null username would switch basicAuth to the requester's
         * default credentials.
         */
        public RequestBuilder username(String username) {
            Objects.requireNonNull(username);
            return basicAuth(username, null);
        }

        public RequestBuilder as(IUsernamed user) {
            return username(user.getUsername());
        }

        /**
         * Unlike the other providers, this one writes into the builder's headers map. It works
         * because execute calls the provider before copying the map onto the request. The value
         * then stays in the map for later executes.
         */
        public RequestBuilder as(IRestRequestIdentity identity) {
            this.authProvider = (ctx, req) -> header(HttpHeaders.AUTHORIZATION, identity.httpAuthorizationHeader());
            return this;
        }

        public RequestBuilder allowRedirects(boolean allowRedirects) {
            this.allowRedirects = allowRedirects;
            return this;
        }

        /**
         * Uses the requester's serializer for the Accept header and the response.
         */
        public RestHttpResponse execute() {
            return execute(restRequester.serializerDeserializer);
        }

        /**
         * The serializer passed here sets Accept and reads the response, but addBody still
         * serializes the body with the requester's serializer. Each call builds a fresh request
         * from the builder's current state.
         */
        public RestHttpResponse execute(final IRestSerializerDeserializer serializerDeserializer) {

            String requestUrl = relativeUrl;
            // String.replace substitutes every occurrence, so "{id}/x/{id}" with id=5 becomes
            // "5/x/5". Names with no matching token are ignored.
            for (Entry<String, String> kv : pathParameterMap.entrySet()) { // can replace multiple parameters like
                                                                           // {computerGuid} and {computerName}
                requestUrl = requestUrl.replace("{" + kv.getKey() + "}", kv.getValue());
            }

            final HttpUriRequest request;

            switch (requestMethod) {
                case DELETE:
                    request = new HttpDelete(urlFromQueryParams(requestUrl, queryParameters));
                    break;
                case GET:
                    request = new HttpGet(urlFromQueryParams(requestUrl, queryParameters));
                    break;
                case HEAD:
                    request = new HttpHead(urlFromQueryParams(requestUrl, queryParameters));
                    break;
                case PATCH:
                    HttpPatch patchRequest = new HttpPatch(urlFromQueryParams(requestUrl, queryParameters));
                    // Entities are only set for PATCH, POST and PUT; a body given to DELETE or
                    // OPTIONS is not sent.
                    setEntity(patchRequest);
                    request = patchRequest;
                    break;
                case POST:
                    HttpPost postRequest = new HttpPost(urlFromQueryParams(requestUrl, queryParameters));
                    setEntity(postRequest);
                    request = postRequest;
                    break;
                case PUT:
                    HttpPut putRequest = new HttpPut(urlFromQueryParams(requestUrl, queryParameters));
                    setEntity(putRequest);
                    request = putRequest;
                    break;
                case OPTIONS:
                    request = new HttpOptions(urlFromQueryParams(requestUrl, queryParameters));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown request method " + requestMethod);
            }
            authProvider.addAuthentication(RequestBuilder.this, request); // Inject any necessary authentication at the
                                                                         // last possible stage

            for (Entry<String, String> entry : headers.entrySet()) {
                // Runs after the auth provider, so headers the provider adds to this map are also
                // included.
                request.addHeader(entry.getKey(), entry.getValue());
            }

            // Accept is set last so it replaces any Accept header added above
            request.setHeader(HttpHeaders.ACCEPT, serializerDeserializer.getMediaType().toString());

            // SSL settings come from the requester; redirects, download path and serializer come
            // from this builder.
            return restRequester.makeRequest(request, allowRedirects, restRequester.verifySsl,
                    restRequester.useInProduction,
                    downloadFilePath, serializerDeserializer);
        }

        private String urlFromQueryParams(String relativeUrl, Multimap<String, String> queryParameters) {
            List<NameValuePair> paramPairs = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder(restRequester.urlPrefix);
            stringBuilder.append(relativeUrl);
            if (queryParameters == null || queryParameters.isEmpty()) {
                return stringBuilder.toString();
            }
            for (Entry<String, String> param : queryParameters.entries()) {
                paramPairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            stringBuilder.append("?");
            stringBuilder.append(URLEncodedUtils.format(paramPairs, "UTF-8"));
            return stringBuilder.toString();
        }

        /**
         * The multipart entity wins when present. Otherwise addBody runs even with no body, so
         * these methods always carry an entity.
         */
        private void setEntity(HttpEntityEnclosingRequest request) {
            if (multipartBuilder != null) {
                request.setEntity(multipartBuilder.build());
            } else {
                addBody(request, body);
            }
        }

        /**
         * A null body yields an empty string entity that still carries the serializer's content
         * type.
         */
        private void addBody(HttpEntityEnclosingRequest request, Object body) {
            String serializedBody = serializeBody(body, restRequester.serializerDeserializer);
            MediaType mediaType = restRequester.serializerDeserializer.getMediaType();
            try {
                // The charset is fixed to UTF-8 whatever the media type says.
                StringEntity stringEntity = new StringEntity(serializedBody,
                        ContentType.create(mediaType.toString(), StandardCharsets.UTF_8));
                request.setEntity(stringEntity);
                // Also set as an explicit header, replacing any Content-Type written earlier.
                request.setHeader(HttpHeaders.CONTENT_TYPE, mediaType.toString());
            } catch (UnsupportedCharsetException e) {
                throw new DebugRuntimeException("Unable to wrap data string in a StringEntity object!", e);
            }
        }

        /**
         * Public and static so code outside the builder can serialize with the same rules: null
         * becomes "", and IOException becomes RequestFailedException.
         */
        public static String serializeBody(Object body, IRestSerializerDeserializer serializerDeserializer) {
            if (body == null) {
                return "";
            }

            try {
                return serializerDeserializer.serialize(body);
            } catch (IOException e) {
                throw new RequestFailedException("Unable to serialize body!", e);
            }
        }

        /**
         * Lists method, URL, query, headers, body, multipart builder and redirects; path
         * parameters, auth and download path are left out.
         */
        @Override
        public String toString() {
            return "RequestBuilder [requestMethod=" + requestMethod + ", relativeUrl=" + relativeUrl
                    + ", queryParameters=" + queryParameters + ", headers="
                    + headers + ", body=" + body + ", multipartBuilder=" + multipartBuilder
                    + ", allowRedirects=" + allowRedirects + "]";
        }
    }

    /**
     * Unchecked, so request failures need no throws clause. Callers pass a message with {}
     * placeholders, its arguments, and the cause last, as makeRequest and serializeBody do.
     */
    public static class RequestFailedException extends DebugRuntimeException {

        private static final long serialVersionUID = -876785836588150649L;

        public RequestFailedException(String msg, Object... objects) {
            super(msg, objects);
        }
    }

}
