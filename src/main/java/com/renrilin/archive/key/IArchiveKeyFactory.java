package com.renrilin.archive.key;

public interface IArchiveKeyFactory {
    
    IArchiveKey createStandardArchiveKey();
    
    IArchiveKey createArchivePasswordKey();
    
    IArchiveKey createCustomKey();
    
    IArchiveKey createCustomKey(String keyId);
    
    IArchiveKey createCustomKey(String keyId, IArchiveKey originalKey) throws ArchiveKeyException;
    
    IArchiveKey createWithoutMetadata();
    
    IArchiveKey createWithoutMetadata(byte[] rawKey);
    
}
