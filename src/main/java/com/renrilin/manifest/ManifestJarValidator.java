/*
 * Verifies a signed manifest JAR and returns the manifest it carries as a ValidationResult.
 * execute opens the file as a JarFile, then readSignedManifestJson reads manifest.json, takes the
 * single signer's certificate chain, checks the leaf certificate's organization name, builds an
 * X.509 CertPath and validates it with PKIX. The trust anchors come from the default trust
 * managers and, on macOS and Windows, from the platform key stores. Each step returns a Failure
 * tagged with its Stage, so the first failing step ends the run; validateCertChain instead throws,
 * and its caller turns that into a Failure. Revocation checking is chosen at construction.
 */
package com.renrilin.manifest;

import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.ssl.Code42TrustManagerFactory;
import com.renrilin.ssl.DefaultTrustManagerProvider;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ManifestJarValidator {

    private static final Logger log = LoggerFactory.getLogger(ManifestJarValidator.class);
    /**
     * Used to run the PKIX validator lookup and the platform key store loading via
     * withNonFipsProviders.
     */
    private final ICode42CryptoFallback cryptoFallback;
    /**
     * When false, no revocation checker is added and PKIX revocation checking is switched off
     * entirely.
     */
    private final boolean validateCertRevocation;
    private File manifestFile;

    /* validateCertRevocation defaults to true */
    public ManifestJarValidator(final ICode42CryptoFallback cryptoFallback, final File manifestFile) {
        this(cryptoFallback, manifestFile, true);
    }

    public ManifestJarValidator(final ICode42CryptoFallback cryptoFallback,
                                final File manifestFile,
                                final boolean validateCertRevocation) {
        this.cryptoFallback = cryptoFallback;
        // Rejecting null here lets getManifestJarFile call methods on the file without a null
        // check.
        this.manifestFile = Objects.requireNonNull(manifestFile);
        this.validateCertRevocation = validateCertRevocation;
    }

    /**
     * Returns the parsed manifest only when the file opens as a JAR and every signature and chain
     * check passes.
     */
    public ValidationResult<InstallationManifest> execute() {
        ValidationResult<JarFile> manifestJarFileResult = getManifestJarFile();
        if (manifestJarFileResult.isFailure()) {
            // Failure<JarFile> cannot be returned as a Failure<InstallationManifest>, so the
            // stage, reason and exception are copied into a new Failure of the right type.
            return ValidationResult.failure(manifestJarFileResult.asFailure());
        }
        final JarFile jarFile = manifestJarFileResult.asSuccess().getPayload();

        return readSignedManifestJson(jarFile);
    }

    private ValidationResult<JarFile> getManifestJarFile() {
        // isFile is false both for missing paths and for directories, and canRead adds the
        // permission check. This case is reported under READ_MANIFEST_JAR, not
        // LOCATE_MANIFEST_JAR.
        if (!(manifestFile.isFile() && manifestFile.exists() && manifestFile.canRead())) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.READ_MANIFEST_JAR,
                    String.format("Manifest JAR does not exist or cannot be read: %s", manifestFile.getAbsolutePath()));
        }
        try {
            // JarFile(File) opens with verification on, so signed entries are checked against the
            // signature files as their data is read.
            final JarFile jarFile = new JarFile(manifestFile);
            return ValidationResult.success(jarFile);
        } catch (final IOException e) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.READ_MANIFEST_JAR,
                    String.format("Error reading Manifest Jar %s", manifestFile.getAbsolutePath()), e);
        }
    }

    private ValidationResult<InstallationManifest> readSignedManifestJson(final JarFile jar) {
        // The lookup is by exact name at the top level of the archive.
        final JarEntry manifestJarEntry = jar.getJarEntry("manifest.json");
        if (manifestJarEntry == null) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.LOCATE_MANIFEST_DOCUMENT,
                    String.format("Manifest JSON document missing from JAR: %s", jar.getName()));
        }

        // JarEntry.getCodeSigners only reports signers once the entry's data has been read
        // through. That is why the manifest is read before getCertificateChain runs.
        final ValidationResult<InstallationManifest> manifestResult = readManifest(jar, manifestJarEntry);
        if (manifestResult.isFailure()) {
            return ValidationResult.failure(manifestResult.asFailure());
        }

        log.debug("Read Manifest JSON file"); //NON-NLS

        final ValidationResult<List<? extends Certificate>> certChainResult = getCertificateChain(jar, manifestJarEntry);
        if (certChainResult.isFailure()) {
            return ValidationResult.failure(certChainResult.asFailure());
        }
        final List<? extends Certificate> certChain = certChainResult.asSuccess().getPayload();

        log.info("Retrieved certificate chain: length={}", certChain.size()); //NON-NLS

        // getCertificateChain has already rejected an empty chain, so index 0 exists. It holds the
        // signer's own certificate, which is the leaf of the signer's CertPath. The cast assumes
        // X.509 certificates.
        final ValidationResult<Void> signedByCrashplanResult = validateSignedByCrashplan((X509Certificate) certChain.get(0));
        if (signedByCrashplanResult.isFailure()) {
            return ValidationResult.failure(signedByCrashplanResult.asFailure());
        }

        log.info("Validated certificate as signed by Crashplan Software"); //NON-NLS

        final CertPath certPath;
        try {
            // Rebuilds a CertPath from the list in the same order, leaf first, which is the form
            // CertPathValidator.validate expects.
            certPath = CertificateFactory.getInstance("X.509") //NON-NLS
                    .generateCertPath(certChain);
        } catch (final CertificateException e) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.GENERATE_CERTIFICATE_PATH,
                    "Error generating path for certificate chain", e);
        }

        log.debug("Retrieved certificate path: {}", certPath);

        try {
            // Any exception is caught here: a CertPathValidatorException for an untrusted, expired
            // or revoked chain, as well as errors while gathering trust anchors. All of them map
            // to VALIDATE_CERTIFICATE_CHAIN.
            validateCertChain(certPath);
        } catch (final Exception e) {
            log.error("Failed to validate certificate chain", e); //NON-NLS
            return ValidationResult.failure(ValidationResult.Failure.Stage.VALIDATE_CERTIFICATE_CHAIN,
                    "Error validating certificate chain", e);
        }

        log.info("Validated certificate chain"); //NON-NLS

        // The manifest parsed earlier is released only after every check has passed.
        return ValidationResult.success(manifestResult.asSuccess().getPayload());
    }

    private ValidationResult<InstallationManifest> readManifest(final JarFile jar,
                                                                final JarEntry manifestJarEntry) {
        // Try-with-resources closes both the reader and the entry stream. No charset is passed, so
        // the platform default decodes the JSON.
        try (final InputStream inputStream = jar.getInputStream(manifestJarEntry);
             final InputStreamReader reader = new InputStreamReader(inputStream)) {
            // getAsJsonObject throws if the top-level JSON value is not an object. The broad catch
            // maps that, along with parse errors and createFromJson errors, to
            // READ_MANIFEST_DOCUMENT.
            final JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            final InstallationManifest manifest = InstallationManifest.createFromJson(jsonObject);
            return ValidationResult.success(manifest);
        } catch (final Exception e) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.READ_MANIFEST_DOCUMENT,
                    String.format("Error reading manifest JSON from %s", jar.getName()), e);
        }
    }

    private ValidationResult<List<? extends Certificate>> getCertificateChain(final JarFile jar,
                                                                              final JarEntry manifestJarEntry) {
        final CodeSigner[] codeSigners = manifestJarEntry.getCodeSigners();
        // getCodeSigners is null for an unsigned entry. Exactly one signer is required, so an
        // entry with two signers is also rejected, with the same "not signed" message.
        if (codeSigners == null || codeSigners.length != 1) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.LOCATE_SIGNING_ARTIFACTS,
                    String.format("Manifest is not signed: %s", jar.getName()));
        }
        final List<? extends Certificate> certChain = codeSigners[0].getSignerCertPath().getCertificates();
        if (certChain.isEmpty()) {
            return ValidationResult.failure(ValidationResult.Failure.Stage.LOCATE_CERTIFICATE_CHAIN,
                    String.format("Manifest is missing certificate chain: %s", jar.getName()));
        }

        return ValidationResult.success(certChain);
    }

    @SuppressWarnings("checkstyle:MultipleStringLiterals")
    private ValidationResult<Void> validateSignedByCrashplan(final X509Certificate certificate) {
        // getName returns the RFC 2253 string form, which LdapName can parse.
        final String subject = certificate.getSubjectX500Principal().getName();
        ValidationResult<Void> result;
        try {
            // An RDN matches when its type is O in any case and its value equals the expected name
            // exactly (case-sensitive) once every period and comma is removed. For example, an O
            // value of "A, B." becomes "A B" before the comparison. Only the leaf certificate's
            // subject is examined.
            final Optional<String> signer = new LdapName(subject)
                    .getRdns().stream()
                    .filter(r -> "O".equalsIgnoreCase(r.getType()))
                    .map(Rdn::getValue)
                    .map(Object::toString)
                    .filter(orgName -> orgName.replaceAll("[.,]", "").equals("CrashPlan Group LLC")) //NON-NLS
                    .findFirst();
            if (signer.isEmpty()) {
                result = ValidationResult.failure(ValidationResult.Failure.Stage.VALIDATE_SIGNER,
                        "Manifest was not signed by Crashplan");
            } else {
                result = ValidationResult.success();
            }
        } catch (final InvalidNameException e) {
            result = ValidationResult.failure(ValidationResult.Failure.Stage.VALIDATE_SIGNER,
                    String.format("Error creating LDAP name from '%s'", subject), e);
        }
        return result;
    }

    @SuppressWarnings({"checkstyle:MultipleStringLiterals"})
    @NonFipsUsedThoughtfully(justification = "Fallback is used to get platform specific instances of cert path validators. "
            + "The crypto primitive operations that may be used by those key store objects will either use our Fips "
            + "crypto operations, or the platform's crypto (which should be Fips compliant if enabled)")
    private void validateCertChain(final CertPath certPath)
            throws Exception {
        // Throws if the trust managers cannot be built. A key store that fails to load is skipped
        // inside getTrustedRoots and does not throw.
        final Set<TrustAnchor> trustAnchors = createTrustAnchors();

        log.debug("Trust anchors retrieved: {}", trustAnchors.size());
        // The newline-joined issuer names are built only for trace logging and play no part in
        // validation.
        final List<String> trustAnchorNames = trustAnchors.stream()
                .map(a -> a.getTrustedCert().getIssuerDN().getName())
                .collect(Collectors.toList());
        final StringBuffer sb = new StringBuffer();
        trustAnchorNames.forEach(n -> sb.append(n.concat("\n")));
        log.traceWithNewlines("Names:\n {}", sb.toString());

        // The PKIX validator is obtained inside withNonFipsProviders, so the lookup sees whatever
        // providers that call makes available.
        final CertPathValidator certPathValidator = cryptoFallback.withNonFipsProviders(() -> CertPathValidator.getInstance("PKIX")); //NON-NLS
        log.debug("CertPathValidator created: Provider: {}; algorithm: {}", certPathValidator.getProvider(), certPathValidator.getAlgorithm()); //NON-NLS

        // PKIXParameters throws InvalidAlgorithmParameterException on an empty anchor set, so
        // finding no trusted roots fails validation here.
        final PKIXParameters validationParams = new PKIXParameters(trustAnchors);

        // The default supplier yields an empty list, so the soft-fail check after validation works
        // unchanged when revocation is off.
        Supplier<List<CertPathValidatorException>> revocationSoftExceptions = () -> Collections.EMPTY_LIST;
        if (validateCertRevocation) {
            // The checker must come from this same validator. Adding it to the parameters makes it
            // replace the validator's default revocation checking.
            final PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) certPathValidator.getRevocationChecker();
            revocationSoftExceptions = () -> revocationChecker.getSoftFailExceptions();
            // PREFER_CRLS checks CRLs first and NO_FALLBACK stops any fallback to OCSP. With
            // SOFT_FAIL, a status that cannot be obtained, for example because the network is
            // down, is recorded instead of failing the chain, while a certificate found revoked
            // still fails.
            revocationChecker.setOptions(EnumSet.of(
                    PKIXRevocationChecker.Option.PREFER_CRLS,
                    PKIXRevocationChecker.Option.NO_FALLBACK,
                    PKIXRevocationChecker.Option.SOFT_FAIL));
            log.debug("PKIXRevocationChecker configured"); //NON-NLS
            validationParams.addCertPathChecker(revocationChecker);
        }

        validationParams.setRevocationEnabled(validateCertRevocation);
        log.debug("PKIXParameters configured"); //NON-NLS

        // Throws CertPathValidatorException if the path does not lead to one of the anchors or a
        // certificate is invalid or revoked; the exception propagates to readSignedManifestJson.
        final PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, validationParams);
        log.info("Validated certificate path"); //NON-NLS
        log.trace("Cert path validator result: {}", result); //NON-NLS

        // The soft-fail list is filled during validate, so it is read afterwards. A non-empty list
        // only produces a warning; validation still succeeds.
        final List<CertPathValidatorException> softFailExceptions = revocationSoftExceptions.get();
        if (!softFailExceptions.isEmpty()) {
            log.warn("Unable to validate certificate revocation status.", softFailExceptions);
        }
    }

    /**
     * Each trusted root becomes an anchor with no name constraints.
     */
    private Set<TrustAnchor> createTrustAnchors() throws Exception {
        return getTrustedRoots()
                .stream()
                .map(c -> new TrustAnchor(c, null))
                .collect(Collectors.toSet());
    }

    @NonFipsUsedThoughtfully(justification = "Manifest JARs are not agency data - please update if you know more.")
    private Collection<X509Certificate> getTrustedRoots() throws Exception {
        // X509Certificate equality compares encodings, so a root found both in a trust manager and
        // in a key store is kept once.
        final Set<X509Certificate> x509Certificates = new HashSet<>();

        // Some certs may exist in the trust managers but not in any of the platform specific key stores, so the
        // trust managers' accepted issuers are included as well as the platform key store anchors.
        final TrustManagerFactory trustManagerFactory = Code42TrustManagerFactory.builder()
                .addTrustManagerProvider(new DefaultTrustManagerProvider())
                .build();
        // The cast assumes every trust manager the factory returns is an X509TrustManager.
        Arrays.stream(trustManagerFactory.getTrustManagers())
                .forEach(t -> x509Certificates.addAll(Arrays.asList(((X509TrustManager) t).getAcceptedIssuers())));

        cryptoFallback.withNonFipsProviders(() -> {
            for (final KeyStore keyStore : getKeyStores()) {
                try {
                    // Platform key stores read from the operating system, so they load with no
                    // stream and no password.
                    keyStore.load(null, null);
                    final PKIXParameters params = new PKIXParameters(keyStore);
                    for (final TrustAnchor anchor : params.getTrustAnchors()) {
                        x509Certificates.add(anchor.getTrustedCert());
                    }
                } catch (final Exception e) {
                    log.info("Skipping Key Store '{}': {}", keyStore.getType(), e.getMessage()); //NON-NLS
                }
            }
            // The supplier is run only for its side effects on x509Certificates, so it returns
            // null.
            return null;
        });

        return x509Certificates;
    }

    /**
     * On macOS the keychain store is used, and on Windows the ROOT and MY stores. On any other OS
     * the set is empty, which leaves only the trust managers' certificates.
     */
    private Set<KeyStore> getKeyStores() {
        final ImmutableSet.Builder<KeyStore> keyStores = ImmutableSet.builder();

        if (SystemProperties.isOs(Os.Macintosh)) {
            getPlatformKeystore("KeychainStore", "Apple").ifPresent(keyStores::add); //NON-NLS
        } else if (SystemProperties.isOs(Os.Windows)) {
            getPlatformKeystore("Windows-ROOT", null).ifPresent(keyStores::add); //NON-NLS
            getPlatformKeystore("Windows-MY", null).ifPresent(keyStores::add); //NON-NLS
        }

        return keyStores.build();
    }

    @NonFipsUsedThoughtfully(justification = "Manifest JARs are not agency data - please update if you know more.")
    private Optional<KeyStore> getPlatformKeystore(final String type, @Nullable final String provider) {
        try {
            return Optional.of(
                    provider == null
                            ? KeyStore.getInstance(type)
                            : KeyStore.getInstance(type, provider));
        } catch (final GeneralSecurityException e) {
            log.warnWithDebugStack("Platform keystore {} not available: {}", e, type, e.getMessage()); //NON-NLS
        }

        return Optional.empty();
    }

}
