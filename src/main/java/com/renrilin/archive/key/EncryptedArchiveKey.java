/*
 * Holds an encrypted archive key in a form ready to be serialized: the encrypted key as a string,
 * its hash, its version and encryption type, an optional key type and an optional recovery
 * question. Instances come only from the nested Builder, which checks required values in
 * validate() before the private constructor copies them. The plain key is recovered by passing an
 * encryptor to getArchiveKey, which hands this object to that encryptor's decrypt. Equality and
 * hashing ignore the recovery question and the metadata flag.
 */
package com.renrilin.archive.key;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.core.BuilderException;
import com.renrilin.hash.IDigestValue;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents an encrypted and serializable key payload.
 */
public class EncryptedArchiveKey implements IEncryptedArchiveKey {
    
    private final ArchiveKeyVersion version;
    private final Optional<SecurityKeyType> type;
    /**
     * Records which kind of encryptor, password or recovery, produced the encrypted string.
     */
    private final ArchiveKeyEncryptionType encryptionType;
    private final String encryptedArchiveKey;
    private final IDigestValue hash;
    /**
     * Empty unless the builder was given a question; validate does not tie its presence to the
     * encryption type.
     */
    private final Optional<String> recoveryQuestion;
    /**
     * Set by the builder factory method that was used; it decides whether validate requires a
     * type.
     */
    private final boolean hasMetadata;
    
    private EncryptedArchiveKey(Builder builder) {
        this.version = builder.version;
        this.type = Optional.ofNullable(builder.type);
        this.encryptionType = builder.encryptionType;
        this.encryptedArchiveKey = builder.encryptedArchiveKey;
        this.hash = builder.hash;
        this.recoveryQuestion = Optional.ofNullable(builder.recoveryQuestion);
        this.hasMetadata = builder.hasMetadata;
    }
    
    @Override
    public ArchiveKeyVersion getVersion() {
        return version;
    }
    
    @Override
    public Optional<SecurityKeyType> getType() {
        return type;
    }
    
    @Override
    public ArchiveKeyEncryptionType getEncryptionType() {
        return encryptionType;
    }
    
    @Override
    public String getEncryptedKey() {
        return encryptedArchiveKey;
    }
    
    @Override
    public IDigestValue getHash() {
        return hash;
    }
    
    @Override
    public Optional<String> getRecoveryQuestion() {
        return recoveryQuestion;
    }
    
    @Override
    public boolean hasMetadata() {
        return hasMetadata;
    }
    
    @Override
    public IArchiveKey getArchiveKey(IArchiveKeyEncryptor encryptor) throws KeyEncryptorException {
        // The decrypting is done by the given object's decrypt; any KeyEncryptorException it
        // throws propagates unchanged.
        return encryptor.decrypt(this);
    }
    
    @Override
    public int hashCode() {
        // Uses the same five values as equals, so equal keys give equal hash codes.
        return Objects.hash(version, type, encryptionType, encryptedArchiveKey, hash);
    }
    
    @Override
    public boolean equals(Object o) {
        if(o == this) return true;
        if(!(o instanceof EncryptedArchiveKey)) return false;
        
        EncryptedArchiveKey otherKey = (EncryptedArchiveKey)o;
        // Compares the encrypted strings as text; two keys that differ only in their recovery
        // question or metadata flag are equal.
        return Objects.equals(this.version, otherKey.getVersion()) &&
            Objects.equals(this.type, otherKey.getType()) &&
            Objects.equals(this.encryptionType, otherKey.getEncryptionType()) &&
            Objects.equals(this.encryptedArchiveKey, otherKey.getEncryptedKey()) &&
            Objects.equals(this.hash, otherKey.getHash());
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append("@").append(hashCode()).append("[");
        builder.append("version=").append(getVersion());
        builder.append(", type=").append(getType().orElse(null));
        builder.append(", encryption type=").append(getEncryptionType());
        builder.append(", hash=").append(getHash());
        // Counts characters of the encrypted string, not decoded bytes: a 44-character string
        // prints size=352.
        builder.append(", size=").append(getEncryptedKey().length() * 8); // bits
        builder.append("]");
        
        return builder.toString();
    }
    
    public static Builder builder(ArchiveKeyVersion version, SecurityKeyType type) {
        return new Builder(version, type);
    }
    
    /**
     * With this builder, type is optional, but the encryption type, encrypted key and hash are
     * still required.
     */
    public static Builder builderWithoutMetadata(ArchiveKeyVersion version) {
        return new Builder(version);
    }
    
    public static class Builder {
        
        private final boolean hasMetadata;
        private final ArchiveKeyVersion version;
        private SecurityKeyType type;
        private ArchiveKeyEncryptionType encryptionType;
        private String encryptedArchiveKey;
        private IDigestValue hash;
        private String recoveryQuestion;
        
        private Builder(ArchiveKeyVersion version, SecurityKeyType type) {
            this.hasMetadata = true;
            this.version = version;
            this.type = type;
        }
        
        private Builder(ArchiveKeyVersion version) {
            this.hasMetadata = false;
            this.version = version;
        }
        
        public Builder type(SecurityKeyType type) {
            this.type = type;
            return this;
        }
        
        public Builder encryptionType(ArchiveKeyEncryptionType encryptionType) {
            this.encryptionType = encryptionType;
            return this;
        }
        
        public Builder encryptedArchiveKey(String encryptedArchiveKey) {
            this.encryptedArchiveKey = encryptedArchiveKey;
            return this;
        }
        
        public Builder hash(IDigestValue hash) {
            this.hash = hash;
            return this;
        }
        
        public Builder recoveryQuestion(String recoveryQuestion) {
            this.recoveryQuestion = recoveryQuestion;
            return this;
        }
        
        /**
         * Checks run in order and stop at the first missing value, so the message names only that
         * value.
         */
        private void validate() throws BuilderException {
            if(version == null) {
                throw new BuilderException("version is required.");
            }
            if(encryptionType == null) {
                throw new BuilderException("encryptionType is required.");
            }
            if(encryptedArchiveKey == null) {
                throw new BuilderException("encryptedArchiveKey is required.");
            }
            if(hash == null) {
                throw new BuilderException("hash is required.");
            }
            // Only builders made with builder(version, type) must keep a non-null type; calling
            // type(null) on one fails here.
            if(hasMetadata && (type == null)) {
                throw new BuilderException("type is required.");
            }
        }
        
        /**
         * Unlike ArchiveKey.build, this declares BuilderException, and it returns nothing when
         * validation fails.
         */
        public EncryptedArchiveKey build() throws BuilderException {
            validate();
            
            return new EncryptedArchiveKey(this);
        }
    }
    
}
