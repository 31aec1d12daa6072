/*
 * Computes SHA-512 digests of byte arrays or strings and wraps them in SHA512Value objects paired
 * with a Base64URLEncoder. The string overload hashes the bytes from Utf8.getBytes, so its result
 * equals the byte overload on those bytes. The createDigestValue overloads build the same value
 * type either from raw digest bytes or from already encoded text, so stored and freshly computed
 * hashes can be compared.
 */
package com.renrilin.archive.key.v2;

import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeyHasherException;
import com.renrilin.archive.key.digest.Base64URLEncoder;
import com.renrilin.hash.IDigestValue;
import com.renrilin.hash.SHA512Value;
import com.renrilin.utils.Utf8;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * SHA-512 implementation of {@link IKeyHasher}.
 */
public class SHA512Hasher implements IKeyHasher {

    private static final String HASH_ALGORITHM = "SHA-512";

    @Override
    public IDigestValue computeHash(byte[] key) throws KeyHasherException {
        Objects.requireNonNull(key);
        try {
            // A new MessageDigest is taken on each call, so one hasher instance holds no digest
            // state between calls.
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            digest.update(key);
            byte[] hashBytes = digest.digest();
            return createDigestValue(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyHasherException("Unable to compute the hash.", e);
        }
    }

    @Override
    public IDigestValue computeHash(String key) throws KeyHasherException {
        Objects.requireNonNull(key);
        return computeHash(Utf8.getBytes(key));
    }

    @Override
    public IDigestValue createDigestValue(byte[] hashBytes) {
        Objects.requireNonNull(hashBytes);
        // Each value gets its own encoder instance.
        return new SHA512Value(new Base64URLEncoder(), hashBytes);
    }

    @Override
    public IDigestValue createDigestValue(String encodedHash) {
        Objects.requireNonNull(encodedHash);
        return new SHA512Value(new Base64URLEncoder(), encodedHash);
    }
}
