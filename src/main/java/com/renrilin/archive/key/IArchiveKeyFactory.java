/*
 * Creates archive keys of each type, either from generated bytes, a passphrase, or caller-supplied
 * bytes without metadata.
 */
package com.renrilin.archive.key;

public interface IArchiveKeyFactory {
    
    IArchiveKey createStandardArchiveKey();
    
    IArchiveKey createArchivePasswordKey();
    
    IArchiveKey createCustomKey();
    
    IArchiveKey createCustomKey(String passphrase);
    
    IArchiveKey createCustomKey(String passphrase, IArchiveKey customKey) throws ArchiveKeyException;
    
    IArchiveKey createWithoutMetadata();
    
    IArchiveKey createWithoutMetadata(byte[] rawKey);
    
}
