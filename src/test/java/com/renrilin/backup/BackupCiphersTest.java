/*
 * Checks the block ciphers derived from an archive key. Each cipher code's pair must round-trip
 * data and be cached per code. Codes must map both ways to bytes, transport types and cipher
 * pairs. A key of the wrong size must be refused. SecurityKeyType must classify a key by which of
 * its two arguments is present.
 */
package com.renrilin.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.protos.shared.TransportStructure.TransportBlockEncryptionType;
import com.renrilin.utils.Utf8;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BackupCiphersTest {

    /**
     * The text is 50 bytes, a multiple of neither 8 nor 16, so the last cipher block is only
     * partly filled.
     */
    private static final byte[] DATA = Utf8.getBytes("block of backed up file data, not a multiple of 16");

    private static IArchiveKey newKey() {
        return ArchiveKeyAbstractFactory.getLatestFactory().createArchiveKeyFactory().createStandardArchiveKey();
    }

    @Test
    void everyCipherCodeEncryptsAndDecrypts() throws Exception {
        BackupCiphers ciphers = newKey().getBackupCiphers();
        Set<String> outputs = new HashSet<>();
        // NO_ENCRYPTION is excluded because it has no cipher pair; the test asserts it yields
        // null.
        for (CipherCode code : EnumSet.complementOf(EnumSet.of(CipherCode.NO_ENCRYPTION))) {
            ICipherPair pair = ciphers.getCipherPair(code);
            // A second request for the same code must return the identical instance, so pairs are
            // cached per BackupCiphers.
            assertSame(pair, ciphers.getCipherPair(code));
            byte[] encrypted = pair.encrypt(DATA);
            assertEquals(pair.getEncryptOutputSize(DATA.length), encrypted.length, code.name());
            assertTrue(pair.getDecryptOutputSize(encrypted.length) >= DATA.length, code.name());
            assertArrayEquals(DATA, pair.decrypt(encrypted), code.name());
            // The ciphertext's first 50 bytes must differ from the plaintext, so a pair that
            // passed data through unchanged would fail.
            assertFalse(Arrays.equals(DATA, Arrays.copyOf(encrypted, DATA.length)), code.name());
            outputs.add(Arrays.toString(encrypted));
            // Mapping the pair back to its code must give the code that produced it.
            assertEquals(code, CipherCode.fromCipherPair(pair));
        }
        // each code uses its own algorithm or key size
        assertEquals(5, outputs.size());
        assertNull(ciphers.getCipherPair(CipherCode.NO_ENCRYPTION));
    }

    @Test
    void onlyTheRandomIvCipherVariesItsOutput() throws Exception {
        BackupCiphers ciphers = newKey().getBackupCiphers();
        ICipherPair fixed = ciphers.getCipherPair(CipherCode.AES_256);
        // AES_256 gives the same ciphertext for the same input on each call, while the random-IV
        // variant differs on each call and still decrypts.
        assertArrayEquals(fixed.encrypt(DATA), fixed.encrypt(DATA));
        ICipherPair random = ciphers.getCipherPair(CipherCode.AES_256_RAN_IV);
        byte[] first = random.encrypt(DATA);
        byte[] second = random.encrypt(DATA);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(DATA, random.decrypt(second));
        // Five bytes is too short to decrypt, and CryptoException must be thrown.
        assertThrows(CryptoException.class, () -> random.decrypt(new byte[5]));
    }

    @Test
    void anotherKeyCannotDecrypt() throws Exception {
        // Each newKey call creates a separate standard key, so the second pair uses a different
        // key.
        byte[] encrypted = newKey().getBackupCiphers().getCipherPair(CipherCode.BLOWFISH_448).encrypt(DATA);
        ICipherPair other = newKey().getBackupCiphers().getCipherPair(CipherCode.BLOWFISH_448);
        try {
            // Either result passes: garbage plaintext, or a CryptoException caught below.
            assertFalse(Arrays.equals(DATA, other.decrypt(encrypted)));
        } catch (CryptoException expected) {
            // bad padding, the usual outcome
        }
    }

    @Test
    void cipherCodesMapToBytesClassesAndTransportTypes() {
        for (CipherCode code : CipherCode.values()) {
            assertEquals(code, CipherCode.fromCode(code.getCode()));
            assertEquals(code, CipherCode.fromTransportBlockEncryptionType(code.getTransportBlockEncryptionType()));
        }
        assertEquals(TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV,
            CipherCode.AES_256_RAN_IV.getTransportBlockEncryptionType());
        // Byte 0x09 is not a valid code, and a transport type with no cipher code is rejected the
        // same way.
        assertThrows(IllegalArgumentException.class, () -> CipherCode.fromCode((byte) 0x09));
        assertThrows(IllegalArgumentException.class,
            () -> CipherCode.fromTransportBlockEncryptionType(TransportBlockEncryptionType.BLOCK_ENCRYPTION_TYPE_SESSION_KEY));
        assertEquals(CipherCode.BLOWFISH_448, CipherCode.fromCipherPair(
            CipherCode.newCipherPairFromCode(CipherCode.BLOWFISH_448, newKey().getRawKey())));
        // A 16-byte key does not fit AES_256 and must fail when the pair is built.
        assertThrows(RuntimeException.class, () -> CipherCode.newCipherPairFromCode(CipherCode.AES_256, new byte[16]));
    }

    @Test
    void backupCiphersNeed448BitKeys() {
        IArchiveKey key = newKey();
        // The copy keeps the key's other fields but has a 32-byte (256-bit) key, which is short of
        // the 448 bits the test name calls for.
        IArchiveKey shortKey = com.renrilin.archive.key.ArchiveKey.builder(key).key(new byte[32]).build();
        assertThrows(DebugRuntimeException.class, shortKey::getBackupCiphers);
    }

    @Test
    void securityKeyTypeClassifiesKeys() {
        IArchiveKey key = newKey();
        // A key in the first argument with no second argument means AccountPassword. Only an
        // encrypted password key means PrivatePassword. Neither argument means CustomKey.
        assertEquals(SecurityKeyType.AccountPassword, SecurityKeyType.fromKeys(key, null));
        IArchiveKey passwordKey = ArchiveKeyAbstractFactory.getLatestFactory().createArchiveKeyFactory()
            .createArchivePasswordKey();
        assertEquals(SecurityKeyType.PrivatePassword, SecurityKeyType.fromKeys(null,
            ArchiveKeyAbstractFactory.getLatestFactory().createPasswordBasedArchiveKeyEncryptor(null, "pw")
                .encrypt(passwordKey)));
        assertEquals(SecurityKeyType.CustomKey, SecurityKeyType.fromKeys(null, null));
        for (SecurityKeyType type : SecurityKeyType.values()) {
            assertEquals(type, SecurityKeyType.fromId(type.id()));
            assertEquals(type, SecurityKeyType.fromString(type.name()));
        }
        assertNull(SecurityKeyType.fromString(null));
        // Id 9 and the name "Other" are both unknown and must throw. A null name gives null
        // instead.
        assertThrows(RuntimeException.class, () -> SecurityKeyType.fromId((byte) 9));
        assertThrows(DebugRuntimeException.class, () -> SecurityKeyType.fromString("Other"));
    }
}
