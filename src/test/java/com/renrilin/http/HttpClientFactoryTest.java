package com.renrilin.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.crypto.jce.DirectCryptoFallback;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.rest.RestRequester;
import com.renrilin.ssl.KeyStoreTrustManagerProvider;
import com.renrilin.utils.ByteArray;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTTPS trust of the strategies HttpClientFactory builds, as RestRequester picks them. */
class HttpClientFactoryTest {

	/**
	 * Needed only by fingerprint whitelisting, which takes the fallback along with the
	 * fingerprints.
	 */
	static final ICode42CryptoFallback FALLBACK = new DirectCryptoFallback();

	@TempDir
	static Path dir;
	static HttpsServer server;
	static X509Certificate cert;

	/** A server on 127.0.0.1 with a self-signed certificate for the name localhost only. */
	@BeforeAll
	static void startServer() throws Exception {
		// The certificate names only localhost in its subject alternative name and is valid for
		// two days.
		keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost",
				"-ext", "san=dns:localhost", "-validity", "2", "-keystore", "server.p12");
		KeyStore keyStore = loadKeyStore("server.p12");
		cert = (X509Certificate) keyStore.getCertificate("server");
		server = httpsServer(keyStore);
		// The root answers 200 with a short JSON body; "/moved" answers 302 pointing back to "/".
		server.createContext("/", exchange -> {
			byte[] body = "{\"ok\":true}".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The declared length must equal the bytes written next, or the exchange is cut short.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/");
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
	}

	/** Runs keytool in the test folder on PKCS12 stores with the password changeit. */
	private static void keytool(String... args) throws Exception {
		// keytool is taken from the running JDK's java.home, and the store type and password are
		// put before the caller's arguments so every call uses the same stores.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool")
				.toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
		command.addAll(List.of(args));
		// A nonzero keytool exit fails the setup immediately; inheritIO puts keytool's output in
		// the test log.
		assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
	}

	private static KeyStore loadKeyStore(String file) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(dir.resolve(file).toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore;
	}

	private static HttpsServer httpsServer(KeyStore keyStore) throws Exception {
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers leave the server's own trust at the defaults; only the key managers,
		// which present the server certificate, matter here.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is why callers read it back from
		// getAddress().
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		return https;
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Builds a requester for the given host on the server's port with default basic auth skipped
	 * and returns the status; TLS failures surface as RequestFailedException.
	 */
	private static int get(String host, RestRequester.RestRequesterBuilder builder) {
		return builder.urlPrefix("https://" + host + ":" + server.getAddress().getPort()).skipDefaultBasicAuth().build()
				.get("/").execute().getStatus();
	}

	private static String sha1(X509Certificate certificate) throws Exception {
		// The SHA-1 digest is taken over the DER encoding of the certificate and rendered as hex.
		return ByteArray.asHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
	}

	@Test
	void selfSignedCertificateIsRefusedByStandardAndAcceptedWhereTrusted() throws Exception {
		assertThrows(RestRequester.RequestFailedException.class, () -> get("localhost", RestRequester.newBuilder()));

		// Loading with nulls initialises an empty in-memory store, which must happen before
		// setCertificateEntry can be used.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("server", cert);
		assertEquals(200, get("localhost", RestRequester.newBuilder()
				.addTrustManagerProvider(new KeyStoreTrustManagerProvider("test", trusted))));
		// trusted, but the certificate does not name 127.0.0.1: the host name check still applies
		assertThrows(RestRequester.RequestFailedException.class, () -> get("127.0.0.1", RestRequester.newBuilder()
				.addTrustManagerProvider(new KeyStoreTrustManagerProvider("test", trusted))));

		// a whitelisted fingerprint trusts the certificate and its host name
		String fingerprint = sha1(cert).replaceAll("(..)(?!$)", "$1:");
		assertEquals(200, get("127.0.0.1", RestRequester.newBuilder()
				.whitelistSslCertFingerprints(FALLBACK, List.of(fingerprint))));
		// Whitelisting a fingerprint that is not the server's leaves even the correctly named host
		// untrusted.
		assertThrows(RestRequester.RequestFailedException.class, () -> get("localhost", RestRequester.newBuilder()
				.whitelistSslCertFingerprints(FALLBACK, List.of("00".repeat(20)))));

		assertEquals(200, get("127.0.0.1", RestRequester.newBuilder().allowSelfSignedCerts()));
	}

	@Test
	void selfSignedCertsDoNotTrustACertificateFromAnUnknownAuthority() throws Exception {
		// The authority is marked with the basic-constraints extension as one that may sign
		// certificates.
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=unknown ca", "-ext", "bc:c",
				"-validity", "2", "-keystore", "ca.p12");
		keytool("-genkeypair", "-alias", "leaf", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
				"-keystore", "leaf.p12");
		keytool("-certreq", "-alias", "leaf", "-keystore", "leaf.p12", "-file", "leaf.csr");
		keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "leaf.csr", "-outfile", "leaf.cer",
				"-ext", "san=dns:localhost", "-validity", "2");
		// The authority's certificate is imported into the leaf store before the signed reply,
		// because keytool must find the issuer to accept that reply.
		keytool("-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", "leaf.p12", "-file", "ca.cer");
		keytool("-importcert", "-alias", "leaf", "-keystore", "leaf.p12", "-file", "leaf.cer");
		KeyStore keyStore = loadKeyStore("leaf.p12");
		HttpsServer signed = httpsServer(keyStore);
		signed.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		signed.start();
		try {
			String url = "https://localhost:" + signed.getAddress().getPort();
			// allowSelfSignedCerts does not stretch to a chain issued by an authority that nobody
			// trusts.
			assertThrows(RestRequester.RequestFailedException.class, () -> RestRequester.newBuilder().urlPrefix(url)
					.skipDefaultBasicAuth().allowSelfSignedCerts().build().get("/").execute());
		} finally {
			signed.stop(0);
		}
	}

	@Test
	void eachClientStartsFromAFreshBuilder() throws Exception {
		RestRequester requester = RestRequester.newBuilder().urlPrefix("https://127.0.0.1:" + server.getAddress().getPort())
				.skipDefaultBasicAuth().allowSelfSignedCerts().build();
		// Redirects are not followed unless allowRedirects(true) is set on the request, which then
		// reaches "/" and gets 200.
		assertEquals(302, requester.get("/moved").execute().getStatus());
		assertEquals(200, requester.get("/moved").allowRedirects(true).execute().getStatus());

		HttpClientFactory factory = new HttpClientFactory();
		HttpGet get = new HttpGet("https://localhost:" + server.getAddress().getPort() + "/");
		// The same HttpGet goes to localhost through two clients: the no-validation strategy
		// connects, and its response is closed.
		try (CloseableHttpClient trustAll = factory.buildHttpClient(5000, 5000, false,
				HttpClientFactory.SslValidationStrategy.noValidationForProductionEnv(), Optional.empty())) {
			trustAll.execute(get).close();
		}
		try (CloseableHttpClient standard = factory.buildHttpClient(5000, 5000, false,
				HttpClientFactory.SslValidationStrategy.standard(), Optional.empty())) {
			// The standard strategy throws SSLException directly from execute, with no
			// RestRequester wrapping.
			assertThrows(SSLException.class, () -> standard.execute(get));
		}
	}

	@Test
	void noVerificationIsForNonProductionOnly() {
		// doNotVerifySsl is refused with IllegalStateException while the environment property is
		// unset.
		assertThrows(IllegalStateException.class, () -> get("127.0.0.1", RestRequester.newBuilder().doNotVerifySsl()));
		System.setProperty("c42.env", "junit");
		try {
			assertEquals(200, get("127.0.0.1", RestRequester.newBuilder().doNotVerifySsl()));
		} finally {
			// The property is cleared in finally so later tests again see no environment set.
			System.clearProperty("c42.env");
		}
	}
}
