/*
 * Checks whether a string is a serialized key, and whether a key matches an expected hash.
 */
package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;

/**
 * Validates keys.
 */
public interface IArchiveKeyValidator {
    
    boolean isValid(String serializedKey);
    
    boolean isValid(IArchiveKey key, IDigestValue expectedHash) throws ArchiveKeyException;
    
    boolean isValid(IEncryptedArchiveKey key, IDigestValue expectedHash) throws ArchiveKeyException;
    
}
