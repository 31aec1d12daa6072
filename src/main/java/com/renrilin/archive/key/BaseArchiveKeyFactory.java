/*
 * Creates archive keys for one version by drawing bytes from the generator and hashing them with
 * the hasher. Standard, archive password and custom keys carry a type and the current date, while
 * metadata-less keys carry only the version, key and hash. Each creation method ends in an
 * ArchiveKey builder, so its validation applies. The class is abstract, so subclasses must supply
 * the passphrase-based createCustomKey methods.
 */
package com.renrilin.archive.key;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.exception.DebugRuntimeException;

import java.util.Date;
import java.util.Objects;

/**
 * A common {@link IArchiveKeyFactory} implementation that can be used for all versions.
 */
public abstract class BaseArchiveKeyFactory implements IArchiveKeyFactory {
    
    protected final ArchiveKeyVersion version;
    protected final IKeyGenerator keyGenerator;
    protected final IKeyHasher keyHasher;
    /**
     * The exact length that createWithoutMetadata(byte[]) demands of caller-supplied bytes.
     */
    protected final int keyLengthInBytes;
    
    public BaseArchiveKeyFactory(IKeyGenerator keyGenerator, IKeyHasher keyHasher, ArchiveKeyVersion version, int keyLengthInBytes) {
        this.version = Objects.requireNonNull(version);
        this.keyGenerator = Objects.requireNonNull(keyGenerator);
        this.keyHasher = Objects.requireNonNull(keyHasher);
        this.keyLengthInBytes = keyLengthInBytes;
    }
    
    @Override
    public IArchiveKey createStandardArchiveKey() {
        // Standard keys map to the AccountPassword type.
        return create(SecurityKeyType.AccountPassword);
    }
    
    @Override
    public IArchiveKey createArchivePasswordKey() {
        // Archive password keys map to the PrivatePassword type.
        return create(SecurityKeyType.PrivatePassword);
    }
    
    @Override
    public IArchiveKey createCustomKey() {
        return create(SecurityKeyType.CustomKey);
    }
    
    @Override
    public IArchiveKey createWithoutMetadata() {
        byte[] rawKey = keyGenerator.generateKey();
        return createWithoutMetadata(rawKey);
    }
    
    @Override
    public IArchiveKey createWithoutMetadata(byte[] rawKey) {
        // Example: with keyLengthInBytes 32, a 16-byte array throws with length=16. A null array
        // fails at .length before this check.
        if(rawKey.length != keyLengthInBytes) {
            throw new DebugRuntimeException("Unable to create data key, invalid key length. length=" + rawKey.length);
        }
        
        return ArchiveKey.builderWithoutMetadata(version)
            .key(rawKey)
            .hash(keyHasher.computeHash(rawKey))
            .build();
    }
    
    /**
     * Generated bytes reach the two-argument create, which sets type, hash and creation date.
     */
    private IArchiveKey create(SecurityKeyType type) {
        byte[] rawKey = keyGenerator.generateKey();
        return create(type, rawKey);
    }
    
    private IArchiveKey create(SecurityKeyType type, byte[] rawKey) {
        return ArchiveKey.builder(version, type)
            .key(rawKey)
            .hash(keyHasher.computeHash(rawKey))
            .creationDate(new Date())
            .build();
    }

}
