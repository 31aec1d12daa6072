package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;

/**
 * Computes a hash of the given key bytes.
 */
public interface IKeyHasher {
    
    IDigestValue computeHash(byte[] rawKey) throws KeyHasherException;
    
    /**
     * ArchiveKeyValidator uses the String overload for encrypted keys and the byte overload for
     * raw keys.
     */
    IDigestValue computeHash(String serializedKey) throws KeyHasherException;
    
    IDigestValue createDigestValue(byte[] bytes);
    
    IDigestValue createDigestValue(String claimedKeyHash);
    
}
