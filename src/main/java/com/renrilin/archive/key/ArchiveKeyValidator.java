/*
 * Checks keys for every version using the hashers and serializer passed to the constructor. A
 * string counts as a key when it is not blank and the serializer recognizes it. A plain or
 * encrypted key counts as valid only when its stored hash equals the expected hash and a hash
 * freshly computed from its content also matches. The plain key is hashed from its raw bytes, and
 * the encrypted one from its encrypted string, each with its own hasher.
 */
package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A common {@link IArchiveKeyValidator} implementation that can be used for all versions.
 */
public class ArchiveKeyValidator implements IArchiveKeyValidator {
    
    private final IKeyHasher archiveKeyHasher;
    private final IKeyHasher encryptedArchiveKeyHasher;
    private final IArchiveKeySerializer serializer;
    
    public ArchiveKeyValidator(
        IKeyHasher archiveKeyHasher,
        IKeyHasher encryptedArchiveKeyHasher,
        IArchiveKeySerializer serializer
    ) {
        this.archiveKeyHasher = Objects.requireNonNull(archiveKeyHasher);
        this.encryptedArchiveKeyHasher = Objects.requireNonNull(encryptedArchiveKeyHasher);
        this.serializer = Objects.requireNonNull(serializer);
    }
    
    @Override
    public boolean isValid(String serializedKey) {
        // Null, empty and whitespace-only strings are rejected before the serializer sees them.
        if(StringUtils.isBlank(serializedKey)) {
            return false;
        }
        
        return serializer.isSerializedKey(serializedKey);
    }
    
    @Override
    public boolean isValid(IArchiveKey key, IDigestValue expectedHash) throws ArchiveKeyException {
        Objects.requireNonNull(key);
        Objects.requireNonNull(expectedHash);
        
        // The cheap check on the stored hash comes first; the key is hashed only if it passes.
        if(!expectedHash.equals(key.getHash())) {
            return false;
        }
        
        // Recomputing from the raw bytes catches a key whose stored hash matches but whose bytes
        // do not.
        IDigestValue computedHash = archiveKeyHasher.computeHash(key.getRawKey());
        return expectedHash.equals(computedHash);
    }
    
    @Override
    public boolean isValid(IEncryptedArchiveKey key, IDigestValue expectedHash) throws ArchiveKeyException {
        Objects.requireNonNull(key);
        Objects.requireNonNull(expectedHash);
        
        if(!expectedHash.equals(key.getHash())) {
            return false;
        }
        
        // Hashes the encrypted string itself with the separate hasher, not the decrypted key.
        IDigestValue computedHash = encryptedArchiveKeyHasher.computeHash(key.getEncryptedKey());
        return expectedHash.equals(computedHash);
    }

}
