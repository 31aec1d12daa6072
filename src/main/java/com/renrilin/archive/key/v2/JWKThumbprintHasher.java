package com.renrilin.archive.key.v2;

import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeyHasherException;
import com.renrilin.hash.IDigestValue;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.text.ParseException;
import java.util.Objects;

/**
 * {@link IKeyHasher} giving the JWK thumbprint (RFC 7638, SHA-512) of a key as an "oct" JSON Web Key. A
 * serialized key is hashed as the JWK it holds.
 */
public class JWKThumbprintHasher extends SHA512Hasher {

    /**
     * An oct JWK thumbprint covers only "kty" and "k" (RFC 7638), so the key id and the "c42_"
     * members do not change it, and both overloads agree for the same key bytes.
     */
    private static final String HASH_ALGORITHM = "SHA-512";

    @Override
    public IDigestValue computeHash(byte[] rawKey) throws KeyHasherException {
        Objects.requireNonNull(rawKey);
        return thumbprint(new OctetSequenceKey.Builder(rawKey).build());
    }

    @Override
    public IDigestValue computeHash(String serializedKey) throws KeyHasherException {
        Objects.requireNonNull(serializedKey);
        try {
            return thumbprint(OctetSequenceKey.parse(serializedKey));
        } catch (ParseException e) {
            throw new KeyHasherException("Unable to parse the key as an oct JWK.", e);
        }
    }

    private IDigestValue thumbprint(OctetSequenceKey jwk) {
        try {
            return createDigestValue(jwk.computeThumbprint(HASH_ALGORITHM).decode());
        } catch (JOSEException e) {
            throw new KeyHasherException("Unable to compute the thumbprint.", e);
        }
    }
}
