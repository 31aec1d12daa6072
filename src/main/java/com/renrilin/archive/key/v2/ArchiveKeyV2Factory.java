package com.renrilin.archive.key.v2;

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

public class ArchiveKeyV2Factory extends BaseArchiveKeyFactory {

    public ArchiveKeyV2Factory(IKeyGenerator keyGenerator, IKeyHasher keyHasher) {
        super(keyGenerator, keyHasher, KeyInfoV2.VERSION, KeyInfoV2.KEY_LENGTH_IN_BYTES);
    }

    /**
     * Creates a ArchiveKey from a custom passphrase and a new random salt, which the key keeps.
     */
    @Override
    public IArchiveKey createCustomKey(String passphrase) {
        Preconditions.checkArgument(StringUtils.isNotBlank(passphrase));

        // A fresh salt is made for each key, so the same passphrase gives a different key each
        // time; the salt is kept so the key can be derived again.
        byte[] salt = keyGenerator.generateSalt();
        byte[] rawKey = keyGenerator.generateKey(passphrase, salt);
        return ArchiveKey.builder(version, SecurityKeyType.CustomKey)
                .key(rawKey)
                .salt(salt)
                .hash(keyHasher.computeHash(rawKey))
                .creationDate(new Date())
                .build();
    }

    /**
     * Checks whether the passphrase, with the salt of the supplied custom key, creates the same key.
     *
     * @param passphrase
     *            -key passphrase supplied by user
     * @param customKey
     *            -must be a custom key with a salt; its key material may be redacted
     * @return a valid key.
     * @throws ArchiveKeyException
     *             if the passphrase does not match the custom key
     */
    @Override
    public IArchiveKey createCustomKey(String passphrase, IArchiveKey customKey) throws ArchiveKeyException {
        Preconditions.checkArgument(StringUtils.isNotBlank(passphrase));
        Objects.requireNonNull(customKey);
        if (!customKey.getType().isPresent() || !SecurityKeyType.CustomKey.equals(customKey.getType().get())) {
            throw new IllegalArgumentException("key must be a custom key.");
        }
        // Without its salt a custom key cannot be derived again.
        if (!customKey.getSalt().isPresent()) {
            throw new ArchiveKeyException("The custom key has no salt to derive it with.");
        }

        byte[] rawKey = keyGenerator.generateKey(passphrase, customKey.getSalt().get());
        // Compared by hash, not by key bytes, so a redacted custom key without key material still
        // verifies.
        if (!keyHasher.computeHash(rawKey).equals(customKey.getHash())) {
            throw new ArchiveKeyException("Invalid passphrase");
        }
        // The copy keeps the id, user, date, salt and type; only the key bytes are replaced.
        return ArchiveKey.builder(customKey).key(rawKey).build();
    }
}
