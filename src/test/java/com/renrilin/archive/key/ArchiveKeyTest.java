/*
 * Tests archive keys through their abstract factories. Parameterized tests run once per
 * ArchiveKeyVersion, and the rest compare the V1 and V2 factories directly. Keys come from the key
 * factory and are protected by password or recovery-question encryptors. Serializers turn them
 * into text and back, the validator recomputes their hashes, and the migrator moves them to V2.
 * The assertions pin the contracts that callers rely on: a wrong secret decrypts to null, a custom
 * key can be rebuilt from its passphrase and a stored key, and the serializer picker chooses a
 * format from the text alone.
 */
package com.renrilin.archive.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.archive.key.v1.DataKeySerializer;
import com.renrilin.archive.key.v1.SecureDataKeySerializer;
import com.renrilin.archive.key.v1.V1Factory;
import com.renrilin.archive.key.v2.EncryptedJWKSerializer;
import com.renrilin.archive.key.v2.JWKSerializer;
import com.renrilin.archive.key.v2.JWKThumbprintHasher;
import com.renrilin.archive.key.v2.V2Factory;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.jce.DirectCryptoFallback;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ArchiveKeyTest {

    /**
     * One fallback instance is shared by every encryptor these tests build.
     */
    static final ICode42CryptoFallback FALLBACK = new DirectCryptoFallback();

    @ParameterizedTest
    @EnumSource(ArchiveKeyVersion.class)
    void factoriesCreateStandardPasswordAndCustomKeys(ArchiveKeyVersion version) throws Exception {
        // The factory comes from the enum constant, so a newly added version runs through these
        // checks with its own factory.
        IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(version);
        assertEquals(version, factory.getVersion());
        IArchiveKeyFactory keys = factory.createArchiveKeyFactory();
        IKeyHasher hasher = factory.createKeyHasher();

        IArchiveKey standard = keys.createStandardArchiveKey();
        assertEquals(SecurityKeyType.AccountPassword, standard.getType().get());
        // Every version makes standard keys of length 56, and each key's stored hash equals the
        // factory's own hasher applied to its raw bytes.
        assertEquals(56, standard.getLength());
        assertEquals(hasher.computeHash(standard.getRawKey()), standard.getHash());
        assertEquals(SecurityKeyType.PrivatePassword, keys.createArchivePasswordKey().getType().get());
        // Two standard keys from the same factory have different bytes, so the key bytes are
        // generated fresh each time rather than fixed.
        assertFalse(java.util.Arrays.equals(standard.getRawKey(), keys.createStandardArchiveKey().getRawKey()));

        IArchiveKey custom = keys.createCustomKey("correct horse battery");
        assertEquals(SecurityKeyType.CustomKey, custom.getType().get());
        // The two-argument form rebuilds a custom key from the passphrase and an existing custom
        // key: the same phrase gives the same bytes. A wrong phrase raises ArchiveKeyException. A
        // non-custom key passed as the existing key raises IllegalArgumentException.
        IArchiveKey again = keys.createCustomKey("correct horse battery", custom);
        assertArrayEquals(custom.getRawKey(), again.getRawKey());
        assertThrows(ArchiveKeyException.class, () -> keys.createCustomKey("wrong horse battery", custom));
        assertThrows(IllegalArgumentException.class, () -> keys.createCustomKey("correct horse battery", standard));
    }

    @Test
    void latestFactoryIsV2AndSaltsCustomKeys() {
        // Whatever new versions exist, getLatestFactory must currently resolve to V2.
        assertEquals(ArchiveKeyVersion.V2, ArchiveKeyAbstractFactory.getLatestFactory().getVersion());
        IArchiveKeyFactory keys = ArchiveKeyAbstractFactory.getLatestFactory().createArchiveKeyFactory();
        IArchiveKey a = keys.createCustomKey("same passphrase");
        IArchiveKey b = keys.createCustomKey("same passphrase");
        // V2 custom keys carry a salt, which is why two keys from one passphrase differ below.
        assertTrue(a.getSalt().isPresent());
        // a fresh salt gives a different key for the same passphrase
        assertFalse(java.util.Arrays.equals(a.getRawKey(), b.getRawKey()));
        // The latest key factory refuses bare key bytes that come without metadata.
        assertThrows(RuntimeException.class, () -> keys.createWithoutMetadata(new byte[16]));
    }

    @ParameterizedTest
    @EnumSource(ArchiveKeyVersion.class)
    void passwordProtectsKey(ArchiveKeyVersion version) {
        IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(version);
        IArchiveKey key = factory.createArchiveKeyFactory().createArchivePasswordKey();

        // The encryptor is bound to one password at creation, and its output is marked
        // PASSWORD_BASED.
        IEncryptedArchiveKey encrypted = factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "s3cret pass")
            .encrypt(key);
        assertEquals(ArchiveKeyEncryptionType.PASSWORD_BASED, encrypted.getEncryptionType());
        // The encrypted text must not contain the key's plain serialized form anywhere.
        assertFalse(encrypted.getEncryptedKey().contains(factory.createArchiveKeySerializer().serialize(key)));

        // A separate encryptor with the same password decrypts the record, so only the password
        // links encrypting and decrypting.
        IArchiveKey decrypted = factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "s3cret pass")
            .decrypt(encrypted);
        assertArrayEquals(key.getRawKey(), decrypted.getRawKey());
        assertEquals(key.getHash(), decrypted.getHash());
        // A wrong password returns null instead of throwing, so callers must check the result for
        // null.
        assertNull(factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "other pass").decrypt(encrypted));

        IArchiveKey custom = factory.createArchiveKeyFactory().createCustomKey("phrase");
        // Custom keys cannot be password-encrypted; encrypt raises UnsupportedOperationException
        // for them.
        assertThrows(UnsupportedOperationException.class,
            () -> factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "s3cret pass").encrypt(custom));
        IArchiveKeyEncryptor recovery = factory.createRecoveryBasedArchiveKeyEncryptor(FALLBACK, "Q?", "A");
        // Handing a password-based record to a recovery-based encryptor raises
        // IllegalArgumentException, so record type and encryptor type must match.
        assertThrows(IllegalArgumentException.class, () -> recovery.decrypt(encrypted));
    }

    @ParameterizedTest
    @EnumSource(ArchiveKeyVersion.class)
    void recoveryQuestionProtectsKey(ArchiveKeyVersion version) {
        IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(version);
        IArchiveKey key = factory.createArchiveKeyFactory().createStandardArchiveKey();

        IEncryptedArchiveKey encrypted = factory
            .createRecoveryBasedArchiveKeyEncryptor(FALLBACK, "Name of first pet?", "Rex").encrypt(key);
        IEncryptedArchiveKeySerializer serializer = factory.createEncryptedArchiveKeySerializer();
        // The serialized record is read back with RECOVERY_BASED, and the question stays readable
        // after the round trip while the answer is needed to unlock.
        IEncryptedArchiveKey stored = serializer.deserialize(ArchiveKeyEncryptionType.RECOVERY_BASED,
            serializer.serialize(encrypted));
        assertEquals("Name of first pet?", stored.getRecoveryQuestion().get());

        // getArchiveKey takes the encryptor to use. The right answer restores the raw bytes, and a
        // different answer gives null.
        IArchiveKey decrypted = stored.getArchiveKey(
            factory.createRecoveryBasedArchiveKeyEncryptor(FALLBACK, "Name of first pet?", "Rex"));
        assertArrayEquals(key.getRawKey(), decrypted.getRawKey());
        assertNull(factory.createRecoveryBasedArchiveKeyEncryptor(FALLBACK, "Name of first pet?", "Max")
            .decrypt(stored));
    }

    @Test
    void serializersRoundTripAndFactoryPicksVersion() throws Exception {
        V1Factory v1 = new V1Factory();
        V2Factory v2 = new V2Factory();
        // The picker is built from both factories and chooses a serializer by looking only at the
        // text it is given.
        SerializerDeserializerFactory picker = new SerializerDeserializerFactory(v1, v2);

        IArchiveKey key1 = v1.createArchiveKeyFactory().createStandardArchiveKey();
        String text1 = v1.createArchiveKeySerializer().serialize(key1);
        IArchiveKeySerializer serializer1 = picker.getSerializer(text1);
        assertInstanceOf(DataKeySerializer.class, serializer1);
        assertArrayEquals(key1.getRawKey(), serializer1.deserialize(text1).getRawKey());

        // The builder copies a standard key and adds a key id, a user id and a creation date. All
        // three survive the V2 text round trip, the date to the millisecond.
        IArchiveKey key2 = ArchiveKey.builder(v2.createArchiveKeyFactory().createStandardArchiveKey())
            .keyId("key-7").userId(42).creationDate(new Date(1234567890123L)).build();
        String text2 = v2.createArchiveKeySerializer().serialize(key2);
        IArchiveKeySerializer serializer2 = picker.getSerializer(text2);
        assertInstanceOf(JWKSerializer.class, serializer2);
        IArchiveKey back2 = serializer2.deserialize(text2);
        assertEquals(key2, back2);
        assertEquals("key-7", back2.getKeyId().get());
        assertEquals(42, back2.getUserId().get());
        assertEquals(1234567890123L, back2.getCreationDate().get().getTime());

        IEncryptedArchiveKey enc1 = v1.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "pw").encrypt(key1);
        String encText1 = v1.createEncryptedArchiveKeySerializer().serialize(enc1);
        // Encrypted V1 text selects SecureDataKeySerializer and encrypted V2 text selects
        // EncryptedJWKSerializer, mirroring the plain-key cases above.
        assertInstanceOf(SecureDataKeySerializer.class, picker.getEncryptedSerializer(encText1));
        IEncryptedArchiveKey enc2 = v2.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "pw").encrypt(key2);
        String encText2 = v2.createEncryptedArchiveKeySerializer().serialize(enc2);
        IEncryptedArchiveKeySerializer encSerializer2 = picker.getEncryptedSerializer(encText2);
        assertInstanceOf(EncryptedJWKSerializer.class, encSerializer2);
        assertEquals(enc2, encSerializer2.deserialize(ArchiveKeyEncryptionType.PASSWORD_BASED, encText2));
        // The encryption type passed to deserialize must match the record: reading password-based
        // text as recovery-based raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> encSerializer2.deserialize(ArchiveKeyEncryptionType.RECOVERY_BASED, encText2));

        // A JSON object holding only a key type, and text in no known format, both make the picker
        // raise ArchiveKeyException rather than return a serializer.
        assertThrows(ArchiveKeyException.class, () -> picker.getSerializer("{\"kty\":\"oct\"}"));
        assertThrows(ArchiveKeyException.class, () -> picker.getEncryptedSerializer("not.an.encrypted.key"));
    }

    @Test
    void redactedCustomKeysKeepNoKeyMaterial() throws Exception {
        V2Factory v2 = new V2Factory();
        IArchiveKeyFactory keys = v2.createArchiveKeyFactory();
        IArchiveKey custom = keys.createCustomKey("my passphrase");
        IArchiveKeySerializer serializer = v2.createArchiveKeySerializer();

        // With redaction on, the base64url form of the raw key must not appear in the text. The
        // key read back has a null raw key but keeps its hash.
        String redacted = serializer.serialize(custom, true);
        assertFalse(redacted.contains(com.nimbusds.jose.util.Base64URL.encode(custom.getRawKey()).toString()));
        IArchiveKey stored = serializer.deserialize(redacted);
        assertNull(stored.getRawKey());
        assertEquals(custom.getHash(), stored.getHash());
        // the stored salt and hash let the passphrase make the key again
        assertArrayEquals(custom.getRawKey(), keys.createCustomKey("my passphrase", stored).getRawKey());
        assertArrayEquals(custom.getRawKey(), serializer.deserialize(serializer.serialize(custom, false)).getRawKey());

        IArchiveKey standard = keys.createStandardArchiveKey();
        // Redaction affects only custom keys: a standard key serialized with redaction on still
        // reads back with its raw bytes.
        assertArrayEquals(standard.getRawKey(), serializer.deserialize(serializer.serialize(standard, true)).getRawKey());
        // The V1 serializer returns null when asked to redact a custom key.
        assertNull(new V1Factory().createArchiveKeySerializer()
            .serialize(new V1Factory().createArchiveKeyFactory().createCustomKey("my passphrase"), true));
    }

    @ParameterizedTest
    @EnumSource(ArchiveKeyVersion.class)
    void validatorAcceptsOnlyTheRightKey(ArchiveKeyVersion version) throws Exception {
        IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(version);
        IArchiveKeyValidator validator = factory.createKeyValidator();
        IArchiveKey key = factory.createArchiveKeyFactory().createStandardArchiveKey();
        IArchiveKey other = factory.createArchiveKeyFactory().createStandardArchiveKey();

        // The validator recomputes the hash from the key's bytes, so a different key fails against
        // the first key's hash.
        assertTrue(validator.isValid(key, key.getHash()));
        assertFalse(validator.isValid(other, key.getHash()));
        // a key whose stored hash was forged to match still fails the recomputed hash
        IArchiveKey forged = ArchiveKey.builder(other).hash(key.getHash()).build();
        assertFalse(validator.isValid(forged, key.getHash()));
        // The string overload accepts serialized key text and rejects a blank string.
        assertTrue(validator.isValid(factory.createArchiveKeySerializer().serialize(key)));
        assertFalse(validator.isValid(" "));

        IEncryptedArchiveKey encrypted = factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "pw").encrypt(key);
        // An encrypted record has its own hash, distinct from the plain key's hash, and validates
        // only against that.
        assertTrue(validator.isValid(encrypted, encrypted.getHash()));
        assertFalse(validator.isValid(encrypted, key.getHash()));
    }

    @Test
    void migratorMovesV1KeysToV2WithSameBytes() throws Exception {
        V1Factory v1 = new V1Factory();
        V2Factory v2 = new V2Factory();
        ArchiveKeyMigrator migrator = new ArchiveKeyMigrator();
        IArchiveKey key1 = v1.createArchiveKeyFactory().createStandardArchiveKey();

        // Migrating a V1 key keeps the bytes but recomputes the hash with the V2 thumbprint
        // hasher, so the V2 validator accepts it.
        IArchiveKey migrated = migrator.migrateToLatestVersion(key1);
        assertEquals(ArchiveKeyVersion.V2, migrated.getVersion());
        assertArrayEquals(key1.getRawKey(), migrated.getRawKey());
        assertEquals(new JWKThumbprintHasher().computeHash(key1.getRawKey()), migrated.getHash());
        assertTrue(v2.createKeyValidator().isValid(migrated, migrated.getHash()));
        // A key already at V2 is returned as the same instance, not copied.
        assertSame(migrated, migrator.migrateToLatestVersion(migrated));
        IArchiveKeySerializer v1Serializer = v1.createArchiveKeySerializer();
        // A V1 key read back from text migrates to the same bytes as the in-memory original.
        IArchiveKey dataKey = v1Serializer.deserialize(v1Serializer.serialize(key1));
        assertArrayEquals(key1.getRawKey(), migrator.migrateToLatestVersion(dataKey).getRawKey());

        IEncryptedArchiveKey enc1 = v1.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "pw").encrypt(key1);
        IArchiveKeyEncryptor v2Encryptor = v2.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "new pw");
        // Encrypted migration takes the V1 record, an encryptor for its current password, a V2
        // encryptor with the new password, and a key id, user id and date. The result decrypts
        // with the V2 encryptor and carries the given id and user id.
        IEncryptedArchiveKey enc2 = migrator.migrateToLatestVersion(enc1,
            v1.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "pw"), v2Encryptor, "id-1", 7, new Date());
        assertEquals(ArchiveKeyVersion.V2, enc2.getVersion());
        IArchiveKey back = v2Encryptor.decrypt(enc2);
        assertArrayEquals(key1.getRawKey(), back.getRawKey());
        assertEquals("id-1", back.getKeyId().get());
        assertEquals(7, back.getUserId().get());
        assertNotNull(back.getBackupCiphers());
    }
}
