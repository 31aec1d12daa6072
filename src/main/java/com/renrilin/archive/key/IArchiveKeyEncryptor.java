package com.renrilin.archive.key;

/**
 * Used to encrypt/decrypt {@link IArchiveKey} and {@link IEncryptedArchiveKey} objects.
 */
public interface IArchiveKeyEncryptor {
    
    ArchiveKeyEncryptionType getEncryptionType();
    
    IEncryptedArchiveKey encrypt(IArchiveKey archiveKey) throws KeyEncryptorException;
    
    /**
     * During migration one instance decrypts and a possibly different one encrypts.
     */
    IArchiveKey decrypt(IEncryptedArchiveKey encryptedKey) throws KeyEncryptorException;

}
