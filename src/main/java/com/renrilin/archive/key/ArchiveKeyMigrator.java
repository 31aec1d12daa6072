package com.renrilin.archive.key;

import com.renrilin.archive.key.v2.JWKThumbprintHasher;
import com.renrilin.backup.SecurityKeyType;

import java.util.Date;
import java.util.Objects;

/**
 * Utility for migrating archive keys from previous versions to the latest algorithm version.
 */
public class ArchiveKeyMigrator {
    
    public static ArchiveKeyVersion LATEST_VERSION = ArchiveKeyVersion.getLatestVersion();
    
    private final IKeyHasher latestKeyHasher;
    
    public ArchiveKeyMigrator() {
        this.latestKeyHasher = new JWKThumbprintHasher();
    }
    
    public ArchiveKeyMigrator(IKeyHasher keyHasherV2) {
        this.latestKeyHasher = Objects.requireNonNull(keyHasherV2);
    }
    
    /**
     * Attempts to migrate the given key to the latest algorithm version.
     * @param key
     * @return IArchiveKey
     */
    public IArchiveKey migrateToLatestVersion(IArchiveKey key) {
        Objects.requireNonNull(key);
        
        if(LATEST_VERSION.equals(key.getVersion())) {
            return key;
        }

        return (key.getType().isPresent() ? ArchiveKey.builder(LATEST_VERSION, key.getType().get())
                : ArchiveKey.builderWithoutMetadata(LATEST_VERSION))
            .key(key.getRawKey())
            .keyId(key.getKeyId().orElse(null))
            .userId(key.getUserId().orElse(null))
            .creationDate(key.getCreationDate().orElse(null))
            .hash(latestKeyHasher.computeHash(key.getRawKey()))
            .salt(key.getSalt().orElse(null))
            .build();
    }
    
    /**
     * Attempts to migrate the given encrypted key to the latest algorithm version.
     * @param encryptedKey
     * @param decryptor
     * @param encryptor
     * @param keyId
     * @param userId
     * @param creationDate
     * @return IEncryptedArchiveKey
     */
    public IEncryptedArchiveKey migrateToLatestVersion(IEncryptedArchiveKey encryptedKey, IArchiveKeyEncryptor decryptor, IArchiveKeyEncryptor encryptor, String keyId, Integer userId, Date creationDate) {
        Objects.requireNonNull(encryptedKey);
        Objects.requireNonNull(decryptor);
        Objects.requireNonNull(encryptor);
        
        if(LATEST_VERSION.equals(encryptedKey.getVersion())) {
            return encryptedKey;
        }
        
        IArchiveKey decryptedKey = encryptedKey.getArchiveKey(decryptor);
        decryptedKey = ArchiveKey.builder(decryptedKey)
                .keyId(keyId)
                .userId(userId)
                .creationDate(creationDate)
                .build();
        
        IArchiveKey newKey = migrateToLatestVersion(decryptedKey);
        return encryptor.encrypt(newKey);
    }
    
}
