package com.renrilin.archive.key.v1;

import com.renrilin.archive.key.ArchiveKey;
import com.renrilin.archive.key.ArchiveKeyException;
import com.renrilin.archive.key.BaseArchiveKeyFactory;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IKeyGenerator;
import com.renrilin.archive.key.IKeyHasher;
import com.renrilin.backup.SecurityKeyType;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ArchiveKeyV1Factory extends BaseArchiveKeyFactory
{
    public ArchiveKeyV1Factory(IKeyGenerator keyGenerator, IKeyHasher keyHasher)
    {
        super(keyGenerator, keyHasher, KeyInfoV1.VERSION, KeyInfoV1.KEY_LENGTH_IN_BYTES);
    }

    /**
     * Creates a ArchiveKey from a custom passphrase.
     */
    @Override
    public IArchiveKey createCustomKey(String passphrase)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(passphrase));

        // The same passphrase must always yield the same bytes, because the two-argument overload
        // regenerates the key and compares hashes.
        byte[] rawKey = keyGenerator.generateKey(passphrase);
        return ArchiveKey.builder(version, SecurityKeyType.CustomKey)
                         .key(rawKey)
                         .hash(keyHasher.computeHash(rawKey))
                         .creationDate(new Date())
                         .build();
    }

    /**
     * Checks whether the passphrase creates the same key as the supplied custom key.
     * 
     * @param passphrase
     *            -key passphrase supplied by user
     * @param customKey
     *            -must be a custom key
     * @return a valid key.
     * @throws ArchiveKeyException
     *             if the passphrase does not match the custom key
     */
    @Override
    public IArchiveKey createCustomKey(String passphrase, IArchiveKey customKey) throws ArchiveKeyException
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(passphrase));
        Objects.requireNonNull(customKey);
        // The type is optional; a key with no type is rejected in the same way as a non-custom
        // key.
        if (customKey.getType().isPresent() && SecurityKeyType.CustomKey.equals(customKey.getType().get()))
        {
            byte[] rawKey = keyGenerator.generateKey(passphrase);
            // Only hashes are compared, so the stored key does not need its raw bytes.
            if (keyHasher.computeHash(rawKey).equals(customKey.getHash()))
            {
                // Copies the stored key's metadata and fills in the regenerated raw bytes.
                return ArchiveKey.builder(customKey).key(rawKey).build();
            }
            else
            {
                // A wrong passphrase is a checked ArchiveKeyException, while a wrong key type
                // below is an unchecked caller error.
                throw new ArchiveKeyException("Invalid passphrase");
            }
        }
        else
        {
            throw new IllegalArgumentException("key must be a custom key.");
        }
    }
}
