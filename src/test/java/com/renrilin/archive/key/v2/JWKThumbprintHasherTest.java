/*
 * Checks that the v2 key hasher returns the thumbprint of a raw key written as an oct JWK and
 * digested with SHA-512. It also checks that the hash of a key, the hash of that key's serialized
 * JWK, and a digest rebuilt from the hash's encoded bytes are all equal.
 */
package com.renrilin.archive.key.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.KeyHasherException;
import com.nimbusds.jose.util.Base64URL;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class JWKThumbprintHasherTest {

    @Test
    void hashIsTheRfc7638ThumbprintOfTheOctKey() throws Exception {
        byte[] rawKey = new KeyGeneratorV2().generateKey();
        // RFC 7638: the digest of the required members in lexicographic order, without whitespace
        String canonical = "{\"k\":\"" + Base64URL.encode(rawKey) + "\",\"kty\":\"oct\"}";
        // The expected bytes come from the JDK digest over the hand-built canonical JSON, so the
        // hasher is compared with the thumbprint definition and not with its own earlier output.
        byte[] expected = MessageDigest.getInstance("SHA-512").digest(canonical.getBytes(StandardCharsets.UTF_8));

        JWKThumbprintHasher hasher = new JWKThumbprintHasher();
        assertArrayEquals(expected, hasher.computeHash(rawKey).getBytes());

        IArchiveKey key = new ArchiveKeyV2Factory(new KeyGeneratorV2(), hasher).createWithoutMetadata(rawKey);
        // Hashing the serialized JWK string must give the same value as the hash stored in the key
        // built from the same raw bytes.
        assertEquals(key.getHash(), hasher.computeHash(new JWKSerializer(hasher).serialize(key)));
        assertEquals(key.getHash(), hasher.createDigestValue(key.getHash().getEncoded()));
        // Text that is not a JWK must raise KeyHasherException, not be hashed as plain text.
        assertThrows(KeyHasherException.class, () -> hasher.computeHash("not a jwk"));
    }
}
