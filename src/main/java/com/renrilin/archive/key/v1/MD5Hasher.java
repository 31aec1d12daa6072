/*
 * Hashes key bytes with MD5 and wraps the digest in an MD5Value that uses a HexEncoder. String
 * keys are first converted to their UTF-8 bytes. createDigestValue rebuilds a value from raw
 * digest bytes or from its encoded string, for example to compare against a stored hash.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.hash.HexEncoder;
import com.renrilin.hash.IDigestValue;
import com.renrilin.hash.MD5Digest;
import com.renrilin.hash.MD5Value;
import com.renrilin.utils.Utf8;

import java.util.Objects;

public class MD5Hasher implements IKeyHasher
{

    @Override
    public IDigestValue computeHash(byte[] key)
    {
        Objects.requireNonNull(key);
        byte[] hashBytes = MD5Digest.generateChecksum(key).array();
        return createDigestValue(hashBytes);
    }

    @Override
    public IDigestValue computeHash(String key)
    {
        Objects.requireNonNull(key);
        // Delegating means that hashing a string always equals hashing its UTF-8 bytes.
        return computeHash(Utf8.getBytes(key));
    }

    @Override
    public IDigestValue createDigestValue(byte[] hashBytes)
    {
        Objects.requireNonNull(hashBytes);
        return new MD5Value(new HexEncoder(), hashBytes);
    }

    @Override
    public IDigestValue createDigestValue(String encodedHash)
    {
        Objects.requireNonNull(encodedHash);
        return new MD5Value(new HexEncoder(), encodedHash);
    }
}
