/*
 * Produces and checks salted SHA-1 password hashes. hash checks the salt length, digests salt then
 * password, re-digests the result the requested number of times and wipes the password bytes. It
 * returns the raw digest, its Base64 form and the "digest:salt" string. isValidHash checks only
 * the shape of such a string: two colon-separated parts, a 28-character Base64 hash and a salt
 * that decodes to at least the minimum size. It recomputes nothing. The minimum salt size is fixed
 * at construction.
 */
package com.renrilin.crypto.digest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Hashes a value with a salt using iterated SHA-1. The finalized form is the Base64 digest and the Base64 salt
 * joined by a colon.
 */
@Deprecated
public class C42HashStrategy implements HashStrategy {
    private static final Logger log = LoggerFactory.getLogger(C42HashStrategy.class);

    /**
     * A 20-byte SHA-1 digest is 7 groups of 3 bytes for Base64 (the last padded), and each group
     * becomes 4 characters, giving 28.
     */
    private static final int EXPECTED_BASE64_ENCODED_SIZE = 28;
    public static final int EXPECTED_SALT_SIZE_FOR_PASSWORDS = 8;
    private final int minimumSaltSize;

    /**
     * Use the default salt size, currently 8 bytes.
     */
    public C42HashStrategy() {
        this(EXPECTED_SALT_SIZE_FOR_PASSWORDS);
    }

    @Deprecated
    public C42HashStrategy(int minimumSaltSize) {
        this.minimumSaltSize = minimumSaltSize;
    }


    @Override
    public PasswordHashStrategyResult hash(@NotNull char[] password, byte[] salt, int iterations) {
        if (salt == null) {
            throw new RuntimeException("Salt for C42 password hash may not be null");
        }
        // A salt exactly at the minimum passes; with the default of 8, a 7-byte salt throws.
        if (salt.length < minimumSaltSize) {
            throw new RuntimeException(String.format("Salt for C42 password hash too short (expected: %d, received: %d)",
                    minimumSaltSize, salt.length));
        }

        byte[] passwordAsBytes = HashStrategy.Companion.charToBytes(password);
        byte[] digest = doDigest(passwordAsBytes, salt, iterations);
        // Zeroes the byte copy of the password once the digest exists; the caller's char array is
        // not cleared here.
        Arrays.fill(passwordAsBytes, (byte) 0);

        String finalizedDigest = finalizeDigest(digest);
        String finalizedSalt = finalizeSalt(salt);
        String finalizedDigestAndSalt = finalize(finalizedDigest, finalizedSalt);
        return new PasswordHashStrategyResult(digest, finalizedDigestAndSalt, finalizedDigest);
    }

    private byte[] doDigest( byte[] password, byte[] salt, int iterations) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        digest.reset();
        digest.update(salt);
        digest.update(password);
        byte[] input = digest.digest();
        // iterations counts rounds beyond the first salted digest. With 0 the result is SHA-1(salt
        // + password), and with 2 SHA-1 is applied three times. A negative count skips the loop.
        for (int i = 0; i < iterations; i++) {
            // Each digest call resets the MessageDigest, so each round hashes only the previous
            // output.
            input = digest.digest(input);
        }
        return input;
    }

    @Override
    public boolean isValidHash(String hashSalt) {
        if (StringUtils.isBlank(hashSalt)) {
            log.debug("Hash/salt is not valid: blank");
            return false;
        }

        // split drops trailing empty strings, so "abc:" yields one part and is rejected; a second
        // colon yields three parts.
        String[] split = hashSalt.split(":");
        if (split.length != 2) {
            log.debug("Hash/salt is not valid: hash/salt should split into 2 parts, but was {} parts", split.length);
            return false;
        }

        String hash = split[0];
        String salt = split[1];

        // Sanity checks on hash
        if (!Base64.isValid(hash)) {
            log.debug("Hash is not valid base-64 data");
            return false;
        }
        if (hash.length() != EXPECTED_BASE64_ENCODED_SIZE) {
            log.debug("Hash is not valid size: expected {} characters, actual is {} characters", EXPECTED_BASE64_ENCODED_SIZE, hash.length());
            return false;
        }

        // Sanity checks on the salt
        try {
            // The salt is checked only by decoded byte length, with no upper bound.
            int saltSize = Base64.decode(salt).length;
            if (saltSize < minimumSaltSize) {
                log.debug("Salt is not valid size: minimum size is {} characters, actual size is {} characters", minimumSaltSize, saltSize);
                return false;
            }
        } catch (Base64DecodingException de) {
            log.debug("Salt is not valid base-64 data");;
            return false;
        }

        return true;
    }

    private String finalizeDigest(byte[] digest) {
        return Base64.encodeWithoutWhitespace(digest);
    }

    private String finalizeSalt(byte[] salt) {
        return Base64.encodeWithoutWhitespace(salt);
    }

    private String finalize(String finalizedDigest, String finalizedSalt) {
        return finalizedDigest + ":" + finalizedSalt;
    }

    @Override
    public String toString() {
        return "C42HashStrategy [SHA-1]";
    }
}
