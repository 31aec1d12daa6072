/*
 * Checks StringUtils regex matching, camel-case abbreviation, character replacement and joining.
 * It then checks the Base16 and Base32 encoders: the default alphabets against known hex and RFC
 * 4648 strings, a custom Base16 alphabet, and decode round trips that include bytes with the high
 * bit set.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void matchesAbbreviatesReplacesAndJoins() {
		assertTrue(StringUtils.matchesAny("backup.log", ".*\\.tmp", ".*\\.log"));
		assertFalse(StringUtils.matchesNone("backup.log", ".*\\.tmp", ".*\\.log"));
		assertTrue(StringUtils.matchesNone("backup.dat", ".*\\.tmp", ".*\\.log"));
		assertFalse(StringUtils.matchesAny(null, ".*"));
		// A count of -1 keeps every camel-case word, each cut to 3 letters: Bac, Wor, Que.
		assertEquals("BacWorQue", StringUtils.abbreviateCamelCase("BackupWorkQueue", -1, 3));
		// Three words with one letter each gives the initials.
		assertEquals("BWQ", StringUtils.abbreviateCamelCase("BackupWorkQueue", 3, 1));
		assertEquals("a.b_c", StringUtils.replaceLastInstanceOfCharacter("a.b.c", '.', '_'));
		assertThrows(IllegalArgumentException.class, () -> StringUtils.replaceCharacterAtIndex("abc", 3, 'x'));
		// With true, the separator also comes first, and non-string elements such as 1 are joined
		// as text.
		assertEquals("/a/1", StringUtils.join(List.of("a", 1), "/", true));
	}

	@Test
	void base16AndBase32EncodeAndDecode() {
		// The UTF-8 forms of the two non-ASCII signs are multibyte sequences, so bytes above 0x7f
		// get tested.
		byte[] bytes = "M1 \u00a9\u20ac".getBytes(StandardCharsets.UTF_8);
		Base16 base16 = new Base16();
		assertEquals("4d3120c2a9e282ac", base16.encode(bytes));
		assertArrayEquals(bytes, base16.decode(base16.encode(bytes)));
		Base16 custom = new Base16(new String[] { "t", "m", "s", "p", "b", "q", "w", "v", "k", "j", "l", "7", "u", "h", "4", "2" });
		// Each nibble indexes the 16-entry array, high nibble first: 0x4d gives entries 4 and 13,
		// and 0x31 gives entries 3 and 1.
		assertEquals("bhpm", custom.encode(new byte[] { 0x4d, 0x31 }));
		assertArrayEquals(bytes, custom.decode(custom.encode(bytes)));
		// An alphabet with one entry instead of 16 is refused.
		assertThrows(RuntimeException.class, () -> new Base16(new String[] { "0" }));

		// RFC 4648 test vectors, and bytes with the high bit set
		Base32 base32 = new Base32();
		// Entry i is the encoding of the first i bytes of "foobar", padded with = to a full
		// 8-character group.
		String[] expected = { "", "MY======", "MZXQ====", "MZXW6===", "MZXW6YQ=", "MZXW6YTB", "MZXW6YTBOI======" };
		for (int i = 0; i < expected.length; i++) {
			byte[] foobar = "foobar".substring(0, i).getBytes(StandardCharsets.US_ASCII);
			assertEquals(expected[i], base32.encode(foobar));
			assertArrayEquals(foobar, base32.decode(base32.encode(foobar)));
		}
		assertArrayEquals("foob".getBytes(StandardCharsets.US_ASCII), base32.decode("MZXW6YQ="));
		// Ten 0xff bytes are 80 one-bits, which make sixteen 5-bit groups of 31; each maps to the
		// last symbol, and no padding is needed.
		assertEquals("7777777777777777", base32.encode(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }));
		// Five bytes are 40 bits, exactly 8 symbols, so no padding is added.
		assertEquals("QCAQEBAB", base32.encode(new byte[] { (byte) 0x80, (byte) 0x81, 0x02, 0x04, 0x01 }));
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x81, 0x02, 0x04, 0x01 }, base32.decode("QCAQEBAB"));
	}
}
