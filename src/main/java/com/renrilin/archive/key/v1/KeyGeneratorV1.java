/*
 * Produces V1 key bytes either from a secure random source or from the UTF-8 bytes of a
 * passphrase, and always at KeyInfoV1.KEY_LENGTH_IN_BYTES. The passphrase path shares extendOrTrim
 * with DataKeySerializer, which normalizes decoded keys the same way. Both salt-based methods
 * throw UnsupportedOperationException.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.IKeyGenerator;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class KeyGeneratorV1 implements IKeyGenerator
{
    @Override
    public byte[] generateKey()
    {
        byte[] rawKey = new byte[KeyInfoV1.KEY_LENGTH_IN_BYTES];
        // The whole fixed-length array is filled with secure random bytes.
        SecureRandomUtil.nextBytes(rawKey);

        return rawKey;
    }
    
    @Override
    public byte[] generateSalt() {
        throw new UnsupportedOperationException("Salts are not supported in V1.");
    }

    @Override
    public byte[] generateKey(String passphrase)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(passphrase));
        
        byte[] passphraseBytes = Utf8.getBytes(passphrase);
        // A passphrase shorter than the key length is zero-padded, and a longer one keeps only its
        // trailing bytes.
        return extendOrTrim(passphraseBytes);
    }
    
    @Override
    public byte[] generateKey(String passphrase, byte[] salt) {
        throw new UnsupportedOperationException("Salts are not supported in V1.");
    }

    @Override
    public int getKeyLengthInBytes()
    {
        return KeyInfoV1.KEY_LENGTH_IN_BYTES;
    }

    /**
     * Returns an array with exactly <code>KeyInfoV1.KEY_LENGTH_IN_BYTES</code> bytes.
     */
    public static byte[] extendOrTrim(byte[] rawKey)
    {
        // Extending runs before trimming, so each non-null input leaves at exactly the key length;
        // with length L, a 3-byte input becomes those bytes plus L-3 zeros.
        byte[] newRawKey = extend(rawKey);
        newRawKey = trim(newRawKey);
        return newRawKey;
    }

    /**
     * Zero-pads the key to at least <code>KeyInfoV1.KEY_LENGTH_IN_BYTES</code> bytes.
     */
    static byte[] extend(byte[] rawKey)
    {
        if (rawKey != null && rawKey.length < KeyInfoV1.KEY_LENGTH_IN_BYTES)
        {
            byte[] newRawKey = new byte[KeyInfoV1.KEY_LENGTH_IN_BYTES];
            System.arraycopy(rawKey, 0, newRawKey, 0, rawKey.length);
            return newRawKey;
        }
        
        // Null and inputs already at least the key length come back as the same array, not copied.
        return rawKey;
    }

    /**
     * Trims into a new array with exactly <code>KeyInfoV1.KEY_LENGTH_IN_BYTES</code> bytes,
     * keeping the trailing bytes of the supplied rawKey.
     */
    private static byte[] trim(byte[] rawKey)
    {
        if (rawKey != null && rawKey.length > KeyInfoV1.KEY_LENGTH_IN_BYTES)
        {
            // Skips the leading bytes: an input of L+4 bytes drops its first 4 bytes.
            int srcPos = rawKey.length - KeyInfoV1.KEY_LENGTH_IN_BYTES;
            byte[] newKey = new byte[KeyInfoV1.KEY_LENGTH_IN_BYTES];
            System.arraycopy(rawKey, srcPos, newKey, 0, KeyInfoV1.KEY_LENGTH_IN_BYTES);
            return newKey;
        }
        
        return rawKey;
    }
}
