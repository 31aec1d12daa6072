/*
 * Tests KeystoreBuilder by running it as a separate JVM in a temporary directory and then checking
 * what it wrote. First, keytool creates a CA key and a server key in a PKCS12 store, and the CA
 * signs the server certificate. The server key is then exported as raw encoded bytes. The builder
 * is given the key file, output file, alias, password and the certificate files, and the JKS store
 * it writes is loaded and inspected. Two more tests check the exit status and message for too few
 * arguments and for an unreadable certificate.
 */
package com.renrilin.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreBuilderTest {

    /**
     * Points at the bin directory of the JVM running the test, ending in a separator so "keytool"
     * or "java" can be appended directly.
     */
    private static final String JAVA_BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;

    /**
     * JUnit makes a fresh directory for each test, and every process starts in it, so relative
     * names such as src.p12 and out.jks resolve there.
     */
    @TempDir
    Path dir;

    /**
     * Merges stderr into stdout so one string holds all the output, fails if the process runs past
     * 120 seconds, and puts that output in the exit-code assertion message so a failure shows what
     * the process printed.
     */
    private String run(int expectedExit, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "timed out: " + Arrays.toString(command));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, process.exitValue(), output);
        return output;
    }

    /**
     * Every call shares the one store src.p12, with "srcpass" as both store and key password;
     * -noprompt keeps keytool from waiting for input.
     */
    private void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA_BIN + "keytool", "-noprompt", "-storepass",
            "srcpass", "-keypass", "srcpass", "-keystore", "src.p12", "-storetype", "PKCS12"));
        command.addAll(Arrays.asList(args));
        run(0, command.toArray(new String[0]));
    }

    /**
     * Only builds the command, so each test picks the exit status it expects; passing the test's
     * own classpath lets the child JVM find KeystoreBuilder.
     */
    private String[] builder(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA_BIN + "java", "-cp",
            System.getProperty("java.class.path"), KeystoreBuilder.class.getName()));
        command.addAll(Arrays.asList(args));
        return command.toArray(new String[0]);
    }

    @Test
    void buildsKeystoreFromKeyAndCertificateChainFiles() throws Exception {
        // a CA, and a server key whose certificate the CA signs
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test CA",
            "-ext", "bc:c", "-validity", "3650");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=server",
            "-validity", "3650");
        // A CSR for the server key is signed with the CA key into server.cer, and the CA
        // certificate is exported too, so both certificates exist as files.
        keytool("-certreq", "-alias", "server", "-file", "server.csr");
        keytool("-gencert", "-alias", "ca", "-infile", "server.csr", "-outfile", "server.cer", "-validity", "3650");
        keytool("-exportcert", "-alias", "ca", "-file", "ca.cer");

        // the private key as a PKCS8 file, as KeystoreBuilder reads it
        KeyStore source = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("src.p12").toFile())) {
            source.load(in, "srcpass".toCharArray());
        }
        // For this RSA key, getEncoded gives PKCS#8 DER bytes, which are written to the file as
        // they are.
        Key serverKey = source.getKey("server", "srcpass".toCharArray());
        Files.write(dir.resolve("server.key"), serverKey.getEncoded());

        // certificates given root first; the builder orders them leaf to root
        String output = run(0, builder("server.key", "out.jks", "web", "storepass", "ca.cer", "server.cer"));
        // The builder reports the algorithm of the key it read.
        assertTrue(output.contains("Read private key, algorithm: RSA"), output);

        KeyStore built = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(dir.resolve("out.jks").toFile())) {
            built.load(in, "storepass".toCharArray());
        }
        assertArrayEquals(serverKey.getEncoded(), built.getKey("web", "storepass".toCharArray()).getEncoded());
        Certificate[] chain = built.getCertificateChain("web");
        // The chain holds exactly the two given certificates with the server at index 0, even
        // though ca.cer came first on the command line.
        assertEquals(2, chain.length);
        assertEquals("CN=server", ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
        assertEquals("CN=Test CA", ((X509Certificate) chain[1]).getSubjectX500Principal().getName());
        // verify throws unless the CA's key signed the server certificate, which fails the test.
        chain[0].verify(chain[1].getPublicKey());
    }

    @Test
    void printsUsageWithTooFewArguments() throws Exception {
        // Four arguments, no certificate file, is expected to give exit status 1 and the usage
        // text.
        String output = run(1, builder("key", "out.jks", "alias", "pass"));
        assertTrue(output.contains("Usage: KeystoreBuilder"), output);
    }

    @Test
    void refusesAnUnreadableCertificate() throws Exception {
        Files.write(dir.resolve("bad.cer"), "not a certificate".getBytes(StandardCharsets.UTF_8));
        // The file "key" is never created; the test only expects the certificate error, with exit
        // status 255.
        String output = run(255, builder("key", "out.jks", "alias", "pass", "bad.cer"));
        assertTrue(output.contains("Unable to read certificate in file bad.cer"), output);
    }
}
