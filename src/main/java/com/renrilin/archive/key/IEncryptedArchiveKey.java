/*
 * Describes an encrypted archive key: its version, optional type, encryption type, encrypted
 * string, hash and optional recovery question. getArchiveKey uses the given encryptor to return
 * the plain key.
 */
package com.renrilin.archive.key;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.hash.IDigestValue;

import java.util.Optional;

/**
 * Represents an encrypted archive key.
 */
public interface IEncryptedArchiveKey {
    
    ArchiveKeyVersion getVersion();
    
    Optional<SecurityKeyType> getType();
    
    ArchiveKeyEncryptionType getEncryptionType();
    
    String getEncryptedKey();
    
    IDigestValue getHash();
    
    Optional<String> getRecoveryQuestion();
    
    boolean hasMetadata();
    
    IArchiveKey getArchiveKey(IArchiveKeyEncryptor encryptor) throws KeyEncryptorException;

}
