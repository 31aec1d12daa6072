/*
 * Produces V2 raw key material: random 56-byte keys, random 32-byte salts, and keys derived with
 * PBKDF2 from a passphrase and salt. The derived key length equals the random key length, so both
 * kinds of key fit the same ciphers.
 */
package com.renrilin.archive.key.v2;

import com.renrilin.archive.key.IKeyGenerator;
import com.renrilin.archive.key.KeyGenerationException;
import com.renrilin.crypto.SecureRandomUtil;
import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * V2 key generator: random 56 byte keys, and keys derived from a passphrase and a random salt with
 * PBKDF2 (HMAC-SHA512).
 */
public class KeyGeneratorV2 implements IKeyGenerator {

    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA512";

    @Override
    public byte[] generateKey() {
        // KEY_LENGTH_IN_BYTES is 56, which is 448 bits.
        byte[] rawKey = new byte[KeyInfoV2.KEY_LENGTH_IN_BYTES];
        SecureRandomUtil.nextBytes(rawKey);
        return rawKey;
    }

    @Override
    public byte[] generateSalt() {
        // The salt is 32 bytes, stored with the custom key so the same key can be derived again.
        byte[] salt = new byte[KeyInfoV2.SALT_LENGTH_IN_BYTES];
        SecureRandomUtil.nextBytes(salt);
        return salt;
    }

    /**
     * A V2 key is only derived from a passphrase together with a salt; see {@link #generateKey(String, byte[])}.
     */
    @Override
    public byte[] generateKey(String passphrase) {
        // Always throws: without a salt the derived key could not be reproduced.
        throw new UnsupportedOperationException("V2 keys are derived from a passphrase and a salt.");
    }

    @Override
    public byte[] generateKey(String passphrase, byte[] salt) throws KeyGenerationException {
        Preconditions.checkArgument(StringUtils.isNotBlank(passphrase));
        Objects.requireNonNull(salt);
        Preconditions.checkArgument(salt.length > 0, "salt is empty");

        // Requests 448 bits (56 bytes) of output, which matches generateKey(), over 10000
        // iterations.
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, KeyInfoV2.PBKDF2_ITERATIONS,
                KeyInfoV2.KEY_LENGTH_IN_BITS);
        try {
            return SecretKeyFactory.getInstance(KDF_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new KeyGenerationException("Unable to derive key from passphrase.", e);
        } finally {
            // Runs on success and failure alike, wiping the spec's copy of the passphrase
            // characters.
            spec.clearPassword();
        }
    }

    @Override
    public int getKeyLengthInBytes() {
        // Returns 56.
        return KeyInfoV2.KEY_LENGTH_IN_BYTES;
    }
}
