package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between strings and UTF-8 bytes.
 */
public class Utf8 {

	private Utf8() {
	}

	/**
	 * Unpaired surrogates become '?' instead of throwing.
	 */
	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Invalid byte sequences decode to U+FFFD instead of throwing.
	 */
	public static String newString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String newString(ByteArrayOutputStream out) {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
