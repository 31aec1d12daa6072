/*
 * Checks the MD5 helpers against the expected hex digest of "abc" for every input form: string,
 * bytes, chars, updates split across calls, and a file. It then tests the digest value types. The
 * factory picks a type from raw bytes or from encoded text, the encoder changes only the text
 * form, equality goes by the digest bytes, Java serialization keeps the value, and digests of the
 * wrong length are refused.
 */
package com.renrilin.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.archive.key.digest.Base64URLEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DigestValueTest {

    @Test
    void md5DigestMatchesKnownValuesForEveryInput(@TempDir Path dir) throws Exception {
        String abc = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(abc, MD5Digest.generateChecksum("abc").asHex());
        assertEquals(abc, MD5Digest.generateChecksum("abc".getBytes(StandardCharsets.UTF_8)).asHex());
        // A char array hashes the same as the string encoded as UTF-16BE, which means each char
        // goes in as two big-endian bytes.
        assertEquals(MD5Digest.generateChecksum("abc", StandardCharsets.UTF_16BE),
            MD5Digest.generateChecksum(new char[] { 'a', 'b', 'c' }));
        MD5Digest digest = new MD5Digest();
        // Updates accumulate: "a" followed by "bc" yields the same digest as "abc" in one call.
        digest.update("a");
        digest.update(new byte[] { 'b', 'c' });
        assertEquals(abc, digest.digest().asHex());

        File file = dir.resolve("f.txt").toFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals(abc, MD5Digest.generateChecksum(file).asHex());
    }

    @Test
    void digestValuesEncodeAndCompareByBytes() throws Exception {
        // A 16-byte MD5 digest becomes a value whose encoded form is lowercase hex, and the
        // factory can also rebuild it from that text.
        IDigestValue md5 = new DigestValueFactory().create(MD5Digest.generateChecksum("abc").array());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.getEncoded());
        assertEquals(md5, new DigestValueFactory().create(md5.getEncoded()));
        // This factory refuses a 64-byte array with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> new DigestValueFactory().create(new byte[64]));

        byte[] sha512 = MessageDigest.getInstance("SHA-512").digest("abc".getBytes(StandardCharsets.UTF_8));
        SHA512Value value = new SHA512Value(new Base64URLEncoder(), sha512);
        // A constructor taking text decodes it with the given encoder. The hex and base64url forms
        // of one digest compare equal, and encoding does not enter equality.
        assertEquals(value, new SHA512Value(new HexEncoder(), new HexEncoder().encode(sha512)));
        assertEquals(value, new SHA512Value(new Base64URLEncoder(), value.getEncoded()));
        assertNotEquals(value, md5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The value is written and read back with Java object serialization, and the encoded form
        // must survive.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(value.getEncoded(), ((IDigestValue) in.readObject()).getEncoded());
        }
        // Each type checks the length of the digest: 16 bytes is refused for SHA512Value, and the
        // 2 bytes of "00ff" are refused for MD5Value.
        assertThrows(RuntimeException.class, () -> new SHA512Value(new HexEncoder(), new byte[16]));
        assertThrows(RuntimeException.class, () -> new MD5Value(new HexEncoder(), "00ff"));
    }
}
