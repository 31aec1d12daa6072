/*
 * Uses keytool to build a test CA, a signer it certifies with the expected organisation, a
 * CA-certified signer from another organisation, and a self-signed "rogue" with the expected name.
 * It points the default trust store properties at a store holding only the CA and restores them
 * after all tests. Each test writes a manifest jar listing SHA-1 hashes of jars, signs it with the
 * jarsigner API or leaves it unsigned, and runs InstallationValidator. Each failing case is
 * identified by the stage at which validation fails.
 */
package com.renrilin.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.crypto.jce.DirectCryptoFallback;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installation manifests signed through jarsigner's API: a test CA (trusted through the default trust store) issues the
 * signing certificate of "CrashPlan Group LLC".
 */
class InstallationValidatorTest {

	static final ICode42CryptoFallback FALLBACK = new DirectCryptoFallback();
	static final String PASS = "changeit";
	static final List<String> TRUST_PROPERTIES =
			List.of("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType");

	@TempDir
	static Path keys;
	/**
	 * Holds the earlier values in TRUST_PROPERTIES order, with null for a property that was unset,
	 * so restoreTrust can clear or reset each one.
	 */
	static final List<String> savedTrust = new ArrayList<>();

	/** keytool, one process per store; the CA is copied into each store so that it can issue there. */
	static Process keytool(String store, String... args) throws Exception {
		// Each call makes an EC key pair valid for 3 days in a PKCS12 store under the temp
		// directory; the caller's arguments add the alias, the name, and optionally "-signer" for
		// an issuer in the same store.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "EC", "-validity", "3", "-keystore", keys.resolve(store).toString(),
				"-storepass", PASS, "-storetype", "PKCS12"));
		command.addAll(List.of(args));
		// Merging stderr into stdout leaves one stream to drain and to show when keytool fails.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	static void await(Process... processes) throws Exception {
		for (Process process : processes) {
			// The output is read fully before waitFor, so a full pipe cannot block the process; it
			// becomes the message if the exit code is not 0.
			String output = new String(process.getInputStream().readAllBytes());
			assertEquals(0, process.waitFor(), output);
		}
	}

	static KeyStore load(String store) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys.resolve(store))) {
			keyStore.load(in, PASS.toCharArray());
		}
		return keyStore;
	}

	@BeforeAll
	static void makeKeys() throws Exception {
		await(keytool("ca.p12", "-alias", "ca", "-dname", "CN=Test Root CA,O=Test CA", "-ext", "bc:c"));
		Files.copy(keys.resolve("ca.p12"), keys.resolve("signer.p12"));
		Files.copy(keys.resolve("ca.p12"), keys.resolve("other.p12"));
		await(keytool("signer.p12", "-alias", "signer", "-signer", "ca", "-dname", "CN=Release Signing,O=CrashPlan Group LLC"),
				keytool("other.p12", "-alias", "signer", "-signer", "ca", "-dname", "CN=Release Signing,O=Other Company"),
				keytool("rogue.p12", "-alias", "signer", "-dname", "CN=Release Signing,O=CrashPlan Group LLC"));

		KeyStore trust = KeyStore.getInstance("PKCS12");
		// Loading with null makes an empty store that holds only the CA certificate.
		trust.load(null, null);
		trust.setCertificateEntry("ca", load("ca.p12").getCertificate("ca"));
		try (OutputStream out = Files.newOutputStream(keys.resolve("trust.p12"))) {
			trust.store(out, PASS.toCharArray());
		}
		for (String property : TRUST_PROPERTIES) {
			savedTrust.add(System.getProperty(property));
		}
		System.setProperty("javax.net.ssl.trustStore", keys.resolve("trust.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	@AfterAll
	static void restoreTrust() {
		for (int i = 0; i < TRUST_PROPERTIES.size(); i++) {
			if (savedTrust.get(i) == null) {
				System.clearProperty(TRUST_PROPERTIES.get(i));
			} else {
				System.setProperty(TRUST_PROPERTIES.get(i), savedTrust.get(i));
			}
		}
	}

	static String manifestJson(Map<String, byte[]> jars) {
		StringBuilder json = new StringBuilder("{\"product\":\"backup\",\"version\":\"1.0\",\"buildNumber\":\"42\","
				+ "\"timestamp\":\"2024-01-02 10:11:12 +0000\",\"jars\":{");
		// A comma goes before every entry but the first, found by checking whether the last
		// character is still '{'; two jars give {"core.jar":{"sha1":...},"APP.jar":{"sha1":...}}
		// inside "jars".
		jars.forEach((name, content) -> json.append(json.charAt(json.length() - 1) == '{' ? "" : ",")
				.append('"').append(name).append("\":{\"sha1\":\"").append(DigestUtils.sha1Hex(content)).append("\"}"));
		return json.append("}}").toString();
	}

	/** Writes the manifest jar, signed (jarsigner's API) by the "signer" key of the store, or unsigned. */
	static void writeManifestJar(Path jar, String signerStore, String json) throws Exception {
		Path unsigned = jar.resolveSibling("unsigned.tmp");
		// Unsigned jars are written straight to the target; for signing, the content first goes to
		// a sibling temp file that is then signed into the target.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(signerStore == null ? jar : unsigned))) {
			out.putNextEntry(new JarEntry("manifest.json"));
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		if (signerStore != null) {
			KeyStore keyStore = load(signerStore);
			// The private key and the certificate chain of alias "signer" become the signer, with
			// the chain turned into an X.509 cert path.
			JarSigner signer = new JarSigner.Builder((PrivateKey) keyStore.getKey("signer", PASS.toCharArray()),
					CertificateFactory.getInstance("X.509").generateCertPath(List.of(keyStore.getCertificateChain("signer"))))
					.build();
			try (ZipFile in = new ZipFile(unsigned.toFile()); OutputStream out = Files.newOutputStream(jar)) {
				signer.sign(in, out);
			}
			Files.delete(unsigned);
		}
	}

	static ValidationResult<Void> validate(Path root) {
		// The pattern finds both "install-manifest-1.0.jar" and "install-manifest.jar" in the
		// root.
		return new InstallationValidator(FALLBACK, root.toString(), "install-manifest.*\\.jar", ValidationMode.JARS_ONLY)
				.execute();
	}

	static ValidationResult.Failure.Stage stage(ValidationResult<?> result) {
		// Fails the test unless validation failed, and only then returns the stage.
		assertTrue(result.isFailure(), String.valueOf(result));
		return result.asFailure().getStage();
	}

	@Test
	void signedManifestValidatesInstallation(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("lib"));
		Files.write(root.resolve("lib/core.jar"), new byte[] { 1, 2, 3 });
		Files.write(root.resolve("app.jar"), new byte[] { 4, 5 });
		// notes.txt is not in the manifest yet validation passes, so files other than jars are not
		// compared.
		Files.write(root.resolve("notes.txt"), new byte[] { 6 });
		// The manifest lists "APP.jar" for app.jar and "core.jar" for lib/core.jar, so matching
		// ignores case and directory.
		String json = manifestJson(Map.of("core.jar", new byte[] { 1, 2, 3 }, "APP.jar", new byte[] { 4, 5 }));
		Path manifestJar = root.resolve("install-manifest-1.0.jar");
		writeManifestJar(manifestJar, "signer.p12", json);

		ValidationResult<InstallationManifest> manifest = new ManifestJarValidator(FALLBACK, manifestJar.toFile()).execute();
		assertTrue(manifest.isSuccess(), String.valueOf(manifest));
		assertEquals("42", manifest.asSuccess().getPayload().getBuildNumber());
		ValidationResult<Void> result = validate(root);
		assertTrue(result.isSuccess(), String.valueOf(result));

		// The same name with different content gives a different SHA-1, so the file sets no longer
		// match.
		Files.write(root.resolve("lib/core.jar"), new byte[] { 1, 2, 3, 4 });
		assertEquals(ValidationResult.Failure.Stage.COMPARE_FILE_SETS, stage(validate(root)));
		Files.write(root.resolve("lib/core.jar"), new byte[] { 1, 2, 3 });
		// A jar missing from the manifest also fails the comparison, even when every listed hash
		// matches.
		Files.write(root.resolve("lib/extra.jar"), new byte[] { 9 });
		assertEquals(ValidationResult.Failure.Stage.COMPARE_FILE_SETS, stage(validate(root)));
		Files.delete(root.resolve("lib/extra.jar"));

		// The rogue certificate does not chain to the trusted CA, so validation stops at the chain
		// check.
		writeManifestJar(manifestJar, "rogue.p12", json);
		assertEquals(ValidationResult.Failure.Stage.VALIDATE_CERTIFICATE_CHAIN, stage(validate(root)));
		// The chain is trusted, but the signer's organisation differs, so only the signer check
		// fails.
		writeManifestJar(manifestJar, "other.p12", json);
		assertEquals(ValidationResult.Failure.Stage.VALIDATE_SIGNER, stage(validate(root)));
	}

	@Test
	void unsignedOrMissingManifestIsRefused(@TempDir Path root) throws Exception {
		// An empty root has no jar matching the manifest pattern.
		assertEquals(ValidationResult.Failure.Stage.LOCATE_MANIFEST_JAR, stage(validate(root)));
		writeManifestJar(root.resolve("install-manifest.jar"), null, manifestJson(Map.of()));
		assertEquals(ValidationResult.Failure.Stage.LOCATE_SIGNING_ARTIFACTS, stage(validate(root)));
	}
}
