/*
 * Holds an unencrypted archive key: the raw key bytes, its hash, its version and optional metadata
 * (type, id, user, creation date, salt). Instances come only from the nested Builder, which
 * gathers values, checks them in validate() and then passes itself to the private constructor,
 * which wraps nullable values in Optionals. Every field except the lazily built cipher helper is
 * final, so an instance does not change after build(). Equality and hashing use version, type, key
 * contents and hash only.
 */
package com.renrilin.archive.key;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.core.BuilderException;
import com.renrilin.hash.IDigestValue;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents an unencrypted backup archive key.
 */
public class ArchiveKey implements IArchiveKey {
    
    private final ArchiveKeyVersion version;
    private final Optional<SecurityKeyType> type;
    private final byte[] key;
    private final Optional<String> keyId;
    private final Optional<Integer> userId;
    private final Optional<Date> creationDate;
    private final IDigestValue hash;
    private final Optional<byte[]> salt;
    private final boolean hasMetadata;
    
    /**
     * Not final: getBackupCiphers creates it on the first call and returns the same instance after
     * that.
     */
    private BackupCiphers backupCiphers;
    
    private ArchiveKey(Builder builder) {
        this.version = builder.version;
        // Optional.ofNullable turns builder fields that were never set into empty Optionals, so
        // the Optional getters never return null.
        this.type = Optional.ofNullable(builder.type);
        this.key = builder.key;
        this.keyId = Optional.ofNullable(builder.keyId);
        this.userId = Optional.ofNullable(builder.userId);
        this.creationDate = Optional.ofNullable(builder.creationDate);
        this.hash = builder.hash;
        this.salt = Optional.ofNullable(builder.salt);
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
    public byte[] getRawKey() {
        return this.key;
    }

    @Override
    public Optional<String> getKeyId() {
        return keyId;
    }

    @Override
    public Optional<Integer> getUserId() {
        return userId;
    }

    @Override
    public Optional<Date> getCreationDate() {
        return creationDate;
    }
    
    @Override
    public IDigestValue getHash() {
        return hash;
    }
    
    @Override
    public Optional<byte[]> getSalt() {
        return salt;
    }
    
    @Override
    public int getLength() {
        // The key may be null when the type is CustomKey, since validate allows that, so this
        // reports 0 instead of throwing.
        return key == null ? 0 : key.length;
    }
    
    @Override
    public boolean hasMetadata() {
        return hasMetadata;
    }
    
    @Override
    public BackupCiphers getBackupCiphers() {
        // The helper is built from this key on first use and cached; later calls get the same
        // object.
        if(backupCiphers == null) {
            backupCiphers = new BackupCiphers(this);
        }
        return backupCiphers;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the key by content, which matches Arrays.equals in equals; keyId,
        // userId, creationDate, salt and hasMetadata are left out of both methods.
        return Objects.hash(version, type, Arrays.hashCode(key), hash);
    }
    
    @Override
    public boolean equals(Object o) {
        if(o == this) return true;
        if(!(o instanceof ArchiveKey)) return false;
        
        ArchiveKey otherKey = (ArchiveKey)o;
        // The other key's values are read through its getters; two keys with equal bytes, version,
        // type and hash are equal even if their ids or dates differ.
        return Objects.equals(this.version, otherKey.getVersion()) &&
            Objects.equals(this.type, otherKey.getType()) &&
            Arrays.equals(this.key, otherKey.getRawKey()) &&
            Objects.equals(this.hash, otherKey.getHash());
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append("@").append(hashCode()).append("[");
        builder.append("version=").append(getVersion());
        builder.append(", type=").append(getType().orElse(null));
        builder.append(", id=").append(getKeyId().orElse(null));
        builder.append(", userId=").append(getUserId().orElse(null));
        builder.append(", creationDate=").append(getCreationDate().orElse(null));
        builder.append(", hash=").append(getHash());
        // Reports bits, not bytes: a 32-byte key prints size=256. The raw key and salt are never
        // written out.
        builder.append(", size=").append(getLength() * 8); // bits
        builder.append("]");
        
        return builder.toString();
    }
    
    public static Builder builder(ArchiveKeyVersion version, SecurityKeyType type) {
        return new Builder(version, type);
    }
    
    /**
     * Starts from every value of an existing key, including its hasMetadata flag, so callers can
     * override single fields and rebuild.
     */
    public static Builder builder(IArchiveKey key) {
        Objects.requireNonNull(key);
        return new Builder(key);
    }
    
    /**
     * Without metadata, type may stay null and salt is not checked, but version, hash and key are
     * still required.
     */
    public static Builder builderWithoutMetadata(ArchiveKeyVersion version) {
        return new Builder(version);
    }
    
    public static class Builder {
        
        private final boolean hasMetadata;
        private final ArchiveKeyVersion version;
        private SecurityKeyType type;
        private byte[] key;
        private String keyId;
        private Integer userId;
        private Date creationDate;
        private IDigestValue hash;
        private byte[] salt;
        
        /**
         * Optional values are unwrapped to null so the builder keeps one representation for absent
         * values.
         */
        Builder(IArchiveKey key) {
            this.hasMetadata = key.hasMetadata();
            this.version = key.getVersion();
            this.type = key.getType().orElse(null);
            this.key = key.getRawKey();
            this.keyId = key.getKeyId().orElse(null);
            this.userId = key.getUserId().orElse(null);
            this.creationDate = key.getCreationDate().orElse(null);
            this.hash = key.getHash();
            this.salt = key.getSalt().orElse(null);
        }
        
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
        
        public Builder key(byte[] key) {
            this.key = key;
            return this;
        }
        
        public Builder keyId(String keyId) {
            this.keyId = keyId;
            return this;
        }
        
        public Builder userId(Integer userId) {
            this.userId = userId;
            return this;
        }
        
        public Builder creationDate(Date creationDate) {
            this.creationDate = creationDate;
            return this;
        }
        
        public Builder hash(IDigestValue hash) {
            this.hash = hash;
            return this;
        }
        
        public Builder salt(byte[] salt) {
            this.salt = salt;
            return this;
        }
        
        private void validate() throws BuilderException {
            if(version == null) {
                throw new BuilderException("version is required.");
            }
            if(hash == null) {
                throw new BuilderException("hash is required.");
            }
            // A key may be absent only when the type is CustomKey; with a null type,
            // CustomKey.equals(null) is false, so a metadata-less builder with no key fails here.
            if((key == null) && !SecurityKeyType.CustomKey.equals(type)) {
                throw new BuilderException("key is required for standard and archive password keys.");
            }
            // These checks apply only to builders created with metadata.
            if(hasMetadata) {
                if(type == null) {
                    throw new BuilderException("type is required.");
                }
                // Example: type AccountPassword with a salt set throws here, while CustomKey with
                // a salt passes.
                if((salt != null) && !SecurityKeyType.CustomKey.equals(type)) {
                    throw new BuilderException("salt only applies to custom keys.");
                }
            }
        }
        
        /**
         * validate() runs before construction, so a BuilderException reaches the caller and no
         * partly filled key is returned.
         */
        public ArchiveKey build() {
            validate();
            
            return new ArchiveKey(this);
        }
    }
    
}
