package com.renrilin.archive.key;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.hash.IDigestValue;

import java.util.Date;
import java.util.Optional;

/**
 * Represents the components of a backup archive encryption key. This key is the concrete byte array that is used to encrypt/decrypt the backed up data.
 */
public interface IArchiveKey {
    
    ArchiveKeyVersion getVersion();
    
    /**
     * Type, key id, user id and creation date are Optional because keys built without metadata
     * lack them.
     */
    Optional<SecurityKeyType> getType();
    
    byte[] getRawKey();

    Optional<String> getKeyId();

    Optional<Integer> getUserId();

    Optional<Date> getCreationDate();
    
    IDigestValue getHash();
    
    /**
     * Absent unless one is carried over. No factory here sets a salt.
     */
    Optional<byte[]> getSalt();
    
    int getLength();
    
    boolean hasMetadata();
    
    BackupCiphers getBackupCiphers();
    
}
