package com.renrilin.crypto;

import java.util.Arrays;
import java.util.Objects;

public class CipherUtil {

	private CipherUtil() {
	}

	/**
	 * Sizes key bytes to a key of the given number of bits. Longer keys keep their leading bytes. Shorter keys are
	 * returned as they are, or zero-padded to the full size if <code>padWithZeros</code> is set.
	 *
	 * @param key
	 *            the key bytes, not changed
	 * @param bits
	 *            the wanted key size in bits, a multiple of 8
	 * @param padWithZeros
	 *            whether a shorter key is zero-padded to the full size
	 * @return a new array
	 */
	public static byte[] getSizedKey(byte[] key, int bits, boolean padWithZeros) {
		Objects.requireNonNull(key);
		if (bits <= 0 || bits % 8 != 0) {
			throw new IllegalArgumentException("Key size must be a positive multiple of 8 bits. bits=" + bits);
		}
		int bytes = bits / 8;
		// A key of at least the wanted size is cut to it; with padding a short one is filled with
		// zeros. For 128 bits a 10-byte key becomes 16 bytes, 6 of them zero.
		if (key.length >= bytes || padWithZeros) {
			return Arrays.copyOf(key, bytes);
		}
		// Without padding a short key keeps its length, returned as a clone so the caller's array
		// is never shared.
		return key.clone();
	}
}
