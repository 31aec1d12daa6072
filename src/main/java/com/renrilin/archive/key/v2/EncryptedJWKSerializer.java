/*
 * Converts V2 encrypted archive keys to and from their stored string, which is the compact JWE
 * that PasswordBasedJWKEncryptor or RecoveryBasedJWKEncryptor produced. Serializing only checks
 * the version and returns that string. Deserializing checks the string against the encryptor for
 * the given encryption type. It then rebuilds the key's metadata from the JWE header without
 * decrypting anything.
 */
package com.renrilin.archive.key.v2;

import com.renrilin.archive.key.ArchiveKeyEncryptionType;
import com.renrilin.archive.key.EncryptedArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKeySerializer;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.archive.key.KeySerializerException;
import com.renrilin.backup.SecurityKeyType;
import com.google.common.base.Preconditions;
import com.nimbusds.jose.JWEObject;

import java.text.ParseException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializes V2 encrypted keys as their compact JWE; the key type and recovery question are read back from the JWE
 * header.
 */
public class EncryptedJWKSerializer implements IEncryptedArchiveKeySerializer {

    /**
     * Hashes the serialized JWE so a deserialized key carries a hash.
     */
    private final IKeyHasher hasher;

    public EncryptedJWKSerializer(IKeyHasher hasher) {
        this.hasher = Objects.requireNonNull(hasher);
    }

    @Override
    public String serialize(IEncryptedArchiveKey key) {
        Objects.requireNonNull(key);
        if (!KeyInfoV2.VERSION.equals(key.getVersion())) {
            throw new UnsupportedOperationException("Invalid version of key.");
        }
        // The encrypted key is already the compact JWE string, so it is returned unchanged.
        return key.getEncryptedKey();
    }

    @Override
    public IEncryptedArchiveKey deserialize(ArchiveKeyEncryptionType encryptionType, String serializedKey) {
        Objects.requireNonNull(encryptionType);
        Preconditions.checkArgument(StringUtils.isNotBlank(serializedKey));

        boolean recovery = ArchiveKeyEncryptionType.RECOVERY_BASED.equals(encryptionType);
        // The string must fit the encryptor of the stated type: a password-based JWE passed with
        // RECOVERY_BASED is rejected here.
        boolean valid = recovery ? RecoveryBasedJWKEncryptor.isEncryptedKey(serializedKey)
                : PasswordBasedJWKEncryptor.isEncryptedKey(serializedKey);
        if (!valid) {
            throw new IllegalArgumentException("Invalid key.");
        }

        try {
            // The type comes from the "c42_type" header that the encryptor wrote.
            // SecurityKeyType.valueOf throws IllegalArgumentException for an unknown name, which
            // is not a ParseException and so is not wrapped.
            String type = (String) JWEObject.parse(serializedKey).getHeader().getCustomParam("c42_type");
            EncryptedArchiveKey.Builder builder = type == null
                    ? EncryptedArchiveKey.builderWithoutMetadata(KeyInfoV2.VERSION)
                    : EncryptedArchiveKey.builder(KeyInfoV2.VERSION, SecurityKeyType.valueOf(type));
            builder.encryptionType(encryptionType)
                    .encryptedArchiveKey(serializedKey)
                    .hash(hasher.computeHash(serializedKey));
            if (recovery) {
                builder.recoveryQuestion(RecoveryBasedJWKEncryptor.getQuestion(serializedKey));
            }
            return builder.build();
        } catch (ParseException e) {
            throw new KeySerializerException("Unable to deserialize key.", e);
        }
    }

    @Override
    public boolean isSerializedKey(String serializedKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(serializedKey));
        // Accepts either form, since no encryption type is given here.
        return PasswordBasedJWKEncryptor.isEncryptedKey(serializedKey)
                || RecoveryBasedJWKEncryptor.isEncryptedKey(serializedKey);
    }
}
