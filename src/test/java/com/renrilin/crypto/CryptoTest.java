/*
 * Checks the crypto helpers: the Blowfish-128 utility and factory, key sizing, salted string
 * hashing, RSA key encodings, SHA-256 and MD5 values, and the rolling checksum. Each test calls
 * the static helpers directly and compares their results with each other or with fixed expected
 * values.
 */
package com.renrilin.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.CompressUtility;
import com.renrilin.utils.Utf8;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CryptoTest {

    /**
     * Seven bytes long, shorter than the 16 bytes the factory takes, so it exercises the padding
     * case below.
     */
    private static final byte[] KEY = Utf8.getBytes("blowkey");

    @Test
    void blowfish128UtilityEncryptsBytesAndObjects() throws Exception {
        byte[] data = Utf8.getBytes("settings that must stay private");
        byte[] encrypted = Blowfish128CryptoUtility.encrypt(KEY, data);
        assertEquals(Blowfish128CryptoUtility.getEncryptOutputSize(KEY, data.length), encrypted.length);
        assertArrayEquals(data, Blowfish128CryptoUtility.decrypt(KEY, encrypted));
        // Five bytes cannot be a valid ciphertext, so decrypt must throw CryptoException.
        assertThrows(CryptoException.class, () -> Blowfish128CryptoUtility.decrypt(KEY, new byte[5]));

        List<String> list = new ArrayList<>(Arrays.asList("a", "b", "c"));
        assertEquals(list, Blowfish128CryptoUtility.decryptObject(KEY, Blowfish128CryptoUtility.encryptObject(KEY, list)));

        byte[] text = Utf8.getBytes("compress me compress me compress me compress me");
        byte[] packed = Blowfish128CryptoUtility.compressAndEncrypt(KEY, text);
        assertArrayEquals(text, Blowfish128CryptoUtility.decryptAndUncompress(KEY, packed));
        // Decrypting without uncompressing yields exactly the gzip bytes of the text, which shows
        // that compressAndEncrypt gzips first and then encrypts.
        assertArrayEquals(CompressUtility.compressGzip(text), Blowfish128CryptoUtility.decrypt(KEY, packed));
    }

    @Test
    void blowfish128FactoryUsesFirst128BitsOfKeyOrPassword() throws Exception {
        // The factory is deprecated, and the suppression covers only this declaration.
        @SuppressWarnings("deprecation")
        ICipherPairFactory factory = new Blowfish128Factory();
        byte[] data = Utf8.getBytes("data");
        byte[] longKey = Utf8.getBytes("0123456789abcdefTAIL-IGNORED");
        // The 28-byte key gives the same ciphertext as its first 16 bytes, and a password string
        // of those 16 characters matches too.
        assertArrayEquals(factory.create(Arrays.copyOf(longKey, 16)).encrypt(data), factory.create(longKey).encrypt(data));
        assertArrayEquals(factory.create("0123456789abcdef").encrypt(data), factory.create(longKey).encrypt(data));
        // a short key is zero-padded, so it is not the same as a key with other trailing bytes
        assertFalse(Arrays.equals(factory.create(KEY).encrypt(data),
            factory.create(Utf8.getBytes("blowkey!")).encrypt(data)));
    }

    @Test
    void sizedKeysTruncateOrPad() {
        byte[] key = { 1, 2, 3, 4 };
        // The sizes are in bits. 16 bits keeps 2 bytes. 64 bits without padding returns the 4-byte
        // key unchanged. 64 bits with padding zero-fills it to 8 bytes. 12 bits is not a whole
        // number of bytes, so it throws.
        assertArrayEquals(new byte[] { 1, 2 }, CipherUtil.getSizedKey(key, 16, false));
        assertArrayEquals(key, CipherUtil.getSizedKey(key, 64, false));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 0, 0, 0, 0 }, CipherUtil.getSizedKey(key, 64, true));
        assertThrows(IllegalArgumentException.class, () -> CipherUtil.getSizedKey(key, 12, true));
    }

    @Test
    void stringHasherHashesWithSaltAndVerifies() {
        // The result has the form digest:salt, as the splits below show, with a 32-byte salt. The
        // same password and salt reproduce the hash. A one-letter change gives a different hash,
        // and so does a fresh random salt.
        String hash = StringHasher.C42.hash("my password");
        assertTrue(StringHasher.C42.isValidHash(hash));
        byte[] salt = StringHasher.C42.getSalt(hash);
        assertEquals(32, salt.length);
        assertEquals(hash, StringHasher.C42.hash("my password", salt));
        assertNotEquals(hash, StringHasher.C42.hash("my passwore", salt));
        assertNotEquals(hash, StringHasher.C42.hash("my password"));
        assertEquals(hash.split(":")[0], StringHasher.C42.hashPassword("my password", salt));
        // An empty password gives null, a null password throws IllegalArgumentException, and a
        // 4-byte salt is refused.
        assertNull(StringHasher.C42.hash(""));
        assertThrows(IllegalArgumentException.class, () -> StringHasher.C42.hash(null));
        assertThrows(RuntimeException.class, () -> StringHasher.C42.hash("pw", new byte[4]));
    }

    @Test
    void malformedHashesAreRefused() {
        String hash = StringHasher.C42.hash("pw");
        String digest = hash.split(":")[0];
        // Each case alters one part of a real hash: null, a digest with no salt, an extra third
        // part, a foreign first part, a different salt, and a salt made of characters outside
        // Base64. Every one must be rejected.
        assertFalse(StringHasher.C42.isValidHash(null));
        assertFalse(StringHasher.C42.isValidHash(digest));
        assertFalse(StringHasher.C42.isValidHash(digest + ":" + hash.split(":")[1] + ":x"));
        assertFalse(StringHasher.C42.isValidHash("c2hvcnQ=:" + hash.split(":")[1]));
        assertFalse(StringHasher.C42.isValidHash(digest + ":AQID"));
        assertFalse(StringHasher.C42.isValidHash(digest + ":***"));
        // A string with no separator yields an empty salt, not an exception.
        assertEquals(0, StringHasher.C42.getSalt("no salt here").length);
    }

    @Test
    void rsaKeysRoundTripThroughEncodings() throws Exception {
        KeyPair pair = RSAKeyUtility.generateKeyPair(2048);
        String publicText = RSAKeyUtility.getBase64Encoded(pair.getPublic());
        assertEquals(pair.getPublic(), RSAKeyUtility.getPublicKey(publicText));
        assertEquals(pair.getPrivate(), RSAKeyUtility.getPrivateKey(RSAKeyUtility.getBase64Encoded(pair.getPrivate())));
        // Private key text broken into lines must parse to the same key as the unbroken text.
        assertEquals(pair.getPrivate(),
            RSAKeyUtility.getPrivateKey(RSAKeyUtility.getBase64EncodedWithNewlines(pair.getPrivate())));

        X509PublicKey x509 = RSAKeyUtility.getX509PublicKey(publicText);
        assertEquals(pair.getPublic(), x509.getPublicKey());
        assertEquals(publicText, x509.getBase64Encoded());
        // The wrapper's checksum must match the checksum the utility computes for the same public
        // key, compared as hex.
        assertEquals(RSAKeyUtility.getChecksum(pair.getPublic()), x509.getChecksum().asHex());
        assertEquals(new X509PublicKey(pair.getPublic()), x509);
        // Three arbitrary bytes are not an encoded key and must raise a GeneralSecurityException.
        assertThrows(java.security.GeneralSecurityException.class,
            () -> RSAKeyUtility.getPublicKey(new byte[] { 1, 2, 3 }));
    }

    @Test
    void digestsOfKnownInput() {
        // The expected values are fixed hex digests of "abc", for SHA-256 here and MD5 below.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            SHA256Value.generateChecksum("abc").asHex());
        // Hashing the string and hashing its UTF-8 bytes must give equal values.
        assertEquals(SHA256Value.generateChecksum("abc"), SHA256Value.generateChecksum(Utf8.getBytes("abc")));
        MD5Value md5 = MD5Value.newMD5Value(com.renrilin.hash.MD5Digest.generateChecksum("abc").array());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.asHex());
        assertEquals(md5, MD5Value.fromDigestValue(MD5Value.toDigestValue(md5)));
        // An MD5 value of 16 zero bytes counts as null, while a real digest does not.
        assertTrue(MD5Value.isNull(MD5Value.newMD5Value(new byte[16])));
        assertFalse(MD5Value.isNull(md5));
    }

    @Test
    void rollingChecksumMatchesFreshChecksumOfWindow() {
        // The text is 60 bytes, so with a 16-byte window the loop rolls 44 times, for starts 1 to
        // 44.
        byte[] data = Utf8.getBytes("the quick brown fox jumps over the lazy dog, again and again");
        int window = 16;
        RollingChecksum rolling = new RollingChecksum();
        rolling.init(data, 0, window);
        assertEquals(RollingChecksum.calculate(data, 0, window), rolling.getValue());
        for (int start = 1; start + window <= data.length; start++) {
            // roll is given only the byte that enters at the right end of the window (start + 15).
            // The rolling value must still equal a fresh calculation over each window.
            rolling.roll(data[start + window - 1]);
            assertEquals(RollingChecksum.calculate(data, start, window), rolling.getValue(), "window at " + start);
        }
        // Starting at byte 58 with a 16-byte window reads past the end of the 60-byte array, so
        // init throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> rolling.init(data, data.length - 2, window));
    }
}
