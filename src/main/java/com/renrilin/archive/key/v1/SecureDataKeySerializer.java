/*
 * Converts V1 encrypted archive keys to and from their stored string form, which is the encrypted
 * string itself. deserialize accepts both the password-based and the recovery-based formats,
 * hashes the string with the given hasher and, for recovery-based keys, reads the question back
 * out of the string.
 */
package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.ArchiveKeyEncryptionType;
import com.renrilin.archive.key.EncryptedArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKeySerializer;
import com.renrilin.archive.key.IKeyHasher;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Data key serializer which uses SecureKey serialization.
 */
public class SecureDataKeySerializer implements IEncryptedArchiveKeySerializer {

    /**
     * Hashes the whole key string, matching the input SecureDataKeyQAEncryptor.encrypt hashes, so
     * V1Factory passes both the same kind of hasher.
     */
    private final IKeyHasher hasher;

    public SecureDataKeySerializer(IKeyHasher hasher) {
        this.hasher = Objects.requireNonNull(hasher);
    }

    @Override
    public String serialize(IEncryptedArchiveKey key) {
        Objects.requireNonNull(key);

        if (!KeyInfoV1.VERSION.equals(key.getVersion())) {
            throw new UnsupportedOperationException("Invalid version of key.");
        }

        // No framing is added; the encrypted string is stored as-is and read back unchanged by
        // deserialize.
        return key.getEncryptedKey();
    }

    @Override
    public IEncryptedArchiveKey deserialize(ArchiveKeyEncryptionType encryptionType, String keyString) {
        Objects.requireNonNull(encryptionType);
        Preconditions.checkArgument(StringUtils.isNotBlank(keyString));

        // The encryption type comes from the caller, not from the string, since both formats pass
        // this check.
        if (isSerializedKey(keyString)) {
            EncryptedArchiveKey.Builder builder = EncryptedArchiveKey.builderWithoutMetadata(KeyInfoV1.VERSION)
                .encryptionType(encryptionType)
                .encryptedArchiveKey(keyString)
                .hash(hasher.computeHash(keyString));

            // If the caller says RECOVERY_BASED but the string is only in the password-based
            // format, getQuestion throws IllegalArgumentException.
            if (ArchiveKeyEncryptionType.RECOVERY_BASED.equals(encryptionType)) {
                builder.recoveryQuestion(SecureDataKeyQAEncryptor.getQuestion(keyString));
            }

            return builder.build();
        }

        throw new IllegalArgumentException("Invalid key.");
    }

    @Override
    public boolean isSerializedKey(String keyString) {
        Preconditions.checkArgument(StringUtils.isNotBlank(keyString));
        return SecureDataKeyEncryptor.isEncryptedKey(keyString) || SecureDataKeyQAEncryptor.isEncryptedKey(keyString);
    }

}
