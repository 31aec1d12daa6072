package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a byte array so that it compares, hashes and prints by its content.
 */
public class ByteArray implements Serializable {
	private static final long serialVersionUID = 6473185927393154610L;

	public static final byte[] EMPTY_ARRAY = new byte[0];

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Not copied. Changing the caller's array changes equals and hashCode, which breaks any map or
	 * set holding this wrapper.
	 */
	private final byte[] array;

	public ByteArray(byte[] array) {
		this.array = array;
	}

	/**
	 * @return the wrapped array itself, not a copy
	 */
	public byte[] array() {
		return array;
	}

	/**
	 * @return the wrapped array itself, not a copy
	 */
	public byte[] getArray() {
		return array;
	}

	public int length() {
		return array.length;
	}

	/**
	 * @return the lower-case hex of the content
	 */
	public String asHex() {
		return asHex(array);
	}

	/**
	 * @return the MD5 checksum of the content
	 */
	public MD5Value getChecksum() {
		return MD5Digest.generateChecksum(array);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ByteArray)) {
			return false;
		}
		return Arrays.equals(array, ((ByteArray) obj).array);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(array);
	}

	@Override
	public String toString() {
		return asHex();
	}

	/**
	 * @return two lower-case hex digits per byte
	 */
	public static String asHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// >> on a negative byte sign-extends, hence the mask. Example: (byte)0xAB >> 4 is -6,
			// and & 0x0f gives 0xa.
			hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(hex);
	}

	/**
	 * Parses hex (either case), two digits per byte.
	 *
	 * @throws IllegalArgumentException if the length is odd or a character is not a hex digit
	 */
	public static byte[] fromHex(String hex) {
		// Odd lengths are rejected before any parsing; a null string throws NullPointerException.
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Hex string must have an even length; length=" + hex.length());
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit takes either case and returns -1 for a non-hex character.
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Invalid hex character at " + (high < 0 ? i * 2 : i * 2 + 1) + " in " + hex);
			}
			// Example: "ff" gives 255, stored as the byte -1.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	public static boolean equals(byte[] one, byte[] two) {
		return Arrays.equals(one, two);
	}

	/**
	 * @return the hex of the bytes, or "null"
	 */
	public static String toString(byte[] bytes) {
		return bytes == null ? "null" : asHex(bytes);
	}
}
