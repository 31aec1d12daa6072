/*
 * Supplies every component for one archive key version: the key factory, generator, hashers,
 * serializers, password and recovery encryptors, and validator. Callers get an instance from
 * ArchiveKeyAbstractFactory by version and build the components they need from it.
 */
package com.renrilin.archive.key;

import com.renrilin.crypto.jce.ICode42CryptoFallback;

public interface IArchiveKeyAbstractFactory {
    
    ArchiveKeyVersion getVersion();
    
    IArchiveKeyFactory createArchiveKeyFactory();
    
    IKeyGenerator createKeyGenerator();
    
    IKeyHasher createKeyHasher();
    
    IKeyHasher createEncryptedArchiveKeyHasher();
    
    IArchiveKeySerializer createArchiveKeySerializer();
    
    IEncryptedArchiveKeySerializer createEncryptedArchiveKeySerializer();
    
    PasswordBasedKeyEncryptor createPasswordBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback, String password);
    
    RecoveryBasedKeyEncryptor createRecoveryBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback, String password, String recoveryQuestion);
    
    IArchiveKeyValidator createKeyValidator();
    
}
