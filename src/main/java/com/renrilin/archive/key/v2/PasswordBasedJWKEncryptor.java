/*
 * Encrypts V2 archive keys with a password and decrypts them again. The key is serialized by the
 * injected serializer and wrapped in a compact JWE using PBES2 key wrapping. Its header carries
 * version, type and encryption type, which isEncryptedKey and EncryptedJWKSerializer read without
 * decrypting. Encrypter and decrypter come from the injected factories on every call. The password
 * is the one held by the base class.
 */
package com.renrilin.archive.key.v2;

import com.renrilin.archive.key.ArchiveKeyEncryptionType;
import com.renrilin.archive.key.EncryptedArchiveKey;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeyEncryptorException;
import com.renrilin.archive.key.PasswordBasedKeyEncryptor;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;

import java.text.ParseException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Key encryptor which encrypts keys with a password.
 * <p>
 * The serialized key is wrapped in a JWE object using the PBES2_HS512_A256KW algorithm with A256GCM content
 * encryption, keyed by the password. {@link #decrypt(IEncryptedArchiveKey)} returns null if the password does not
 * match.
 */
public class PasswordBasedJWKEncryptor extends PasswordBasedKeyEncryptor {

    /**
     * Logs only at debug level, and only when decryption fails with a JOSEException.
     */
    private static final Logger log = LoggerFactory.getLogger(PasswordBasedJWKEncryptor.class);

    /**
     * 32 bytes of PBES2 salt per encryption.
     */
    private static final int SALT_LENGTH_IN_BYTES = 256 / 8;

    /**
     * PBES2 iteration count used when encrypting; decryption reads the count from the JWE header.
     */
    private static final int PBKDF2_ITERATIONS = 10000;

    private final IPasswordBasedEncrypterFactory passwordBasedEncrypterFactory;
    private final IPasswordBasedDecrypterFactory passwordBasedDecrypterFactory;
    /**
     * Turns the key into the JWE payload and back; decrypt expects it to read what encrypt wrote.
     */
    private final IArchiveKeySerializer serializer;
    /**
     * Hashes the compact JWE string for the encrypted key's hash.
     */
    private final IKeyHasher hasher;

    public PasswordBasedJWKEncryptor(String password, IPasswordBasedEncrypterFactory passwordBasedEncrypterFactory,
            IPasswordBasedDecrypterFactory passwordBasedDecrypterFactory, IArchiveKeySerializer serializer,
            IKeyHasher hasher) {
        super(password);
        this.passwordBasedEncrypterFactory = Objects.requireNonNull(passwordBasedEncrypterFactory);
        this.passwordBasedDecrypterFactory = Objects.requireNonNull(passwordBasedDecrypterFactory);
        this.serializer = Objects.requireNonNull(serializer);
        this.hasher = Objects.requireNonNull(hasher);
    }

    @Override
    public IEncryptedArchiveKey encrypt(IArchiveKey key) throws KeyEncryptorException {
        Objects.requireNonNull(key);
        // The key material is required because the serializer is called without redaction.
        Objects.requireNonNull(key.getRawKey());
        if (!KeyInfoV2.VERSION.equals(key.getVersion())) {
            throw new UnsupportedOperationException("Invalid version of key.");
        }
        // The type is required: it goes into the header and into the resulting encrypted key.
        if (!key.getType().isPresent()) {
            throw new IllegalArgumentException("Missing type of key.");
        }
        if (SecurityKeyType.CustomKey.equals(key.getType().get())) {
            // Custom keys are rejected, whatever their key material.
            throw new UnsupportedOperationException("Unable to encrypt custom keys.");
        }

        try {
            String serialized = serializer.serialize(key);
            // decrypt and isEncryptedKey require the "c42_version" and "c42_encryption_type"
            // headers, and EncryptedJWKSerializer reads "c42_type" back.
            JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.PBES2_HS512_A256KW, EncryptionMethod.A256GCM)
                    .customParam("c42_version", key.getVersion().toString())
                    .customParam("c42_type", key.getType().get().toString())
                    .customParam("c42_encryption_type", getEncryptionType().toString()).build();
            JWEObject jwe = new JWEObject(header, new Payload(serialized));
            // A fresh encrypter is created on each call from the current password.
            jwe.encrypt(passwordBasedEncrypterFactory.create(getPassword(), SALT_LENGTH_IN_BYTES, PBKDF2_ITERATIONS));
            // Compact serialization: five base64url parts separated by dots.
            String serializedEncryptedKey = jwe.serialize();
            return EncryptedArchiveKey.builder(KeyInfoV2.VERSION, key.getType().get())
                    .encryptionType(getEncryptionType()).encryptedArchiveKey(serializedEncryptedKey)
                    .hash(hasher.computeHash(serializedEncryptedKey)).build();
        } catch (JOSEException e) {
            throw new KeyEncryptorException("Unable to encrypt key.", e);
        }
    }

    /**
     * Returns null if the password does not match.
     */
    @Override
    public IArchiveKey decrypt(IEncryptedArchiveKey encryptedArchiveKey) throws KeyEncryptorException {
        Objects.requireNonNull(encryptedArchiveKey);
        if (!KeyInfoV2.VERSION.equals(encryptedArchiveKey.getVersion())) {
            throw new UnsupportedOperationException("Invalid version of key.");
        }
        // The stored encryption type must be this encryptor's; a RECOVERY_BASED key fails here
        // before parsing.
        if (!encryptedArchiveKey.getEncryptionType().equals(getEncryptionType())) {
            throw new IllegalArgumentException("The key was encrypted using " + encryptedArchiveKey.getEncryptionType());
        }
        // Checks the header only; whether the password matches shows up only at decrypt.
        if (!isEncryptedKey(encryptedArchiveKey.getEncryptedKey())) {
            throw new IllegalArgumentException("Invalid key");
        }

        try {
            JWEObject jwe = JWEObject.parse(encryptedArchiveKey.getEncryptedKey());
            // The decrypter reads salt and iteration count from the JWE header, so keys encrypted
            // with other PBES2 settings still decrypt.
            jwe.decrypt(passwordBasedDecrypterFactory.create(getPassword()));
            // The payload is the serializer's string; a malformed one throws
            // KeySerializerException, which is not caught here.
            return serializer.deserialize(jwe.getPayload().toString());
        } catch (JOSEException e) {
            // a wrong password fails the key unwrap and yields no key
            log.debug("Unable to decrypt key. Invalid password.", e);
            // Callers must treat null as a wrong password.
            return null;
        } catch (ParseException e) {
            // Unlikely after isEncryptedKey already parsed the same string, but kept as a checked
            // failure.
            throw new KeyEncryptorException("Unable to decrypt key.", e);
        }
    }

    /**
     * Also used by EncryptedJWKSerializer to tell password-based JWEs apart.
     */
    public static boolean isEncryptedKey(String encryptedKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(encryptedKey));
        try {
            // Only the header is parsed; nothing is decrypted.
            JWEHeader header = JWEObject.parse(encryptedKey).getHeader();
            // Missing header parameters come back as null and give false, so a JWE without these
            // headers is never treated as an encrypted key.
            return KeyInfoV2.VERSION.toString().equals(header.getCustomParam("c42_version"))
                    && ArchiveKeyEncryptionType.PASSWORD_BASED.toString()
                            .equals(header.getCustomParam("c42_encryption_type"));
        } catch (ParseException ignored) {
            // not a JWE
            return false;
        }
    }
}
