package com.renrilin.utils;

/**
 * Base64 (RFC 2045 alphabet) encoding and decoding; decoding ignores whitespace, so encoded text may be split over lines.
 */
public class Base64 {

	/**
	 * The MIME encoder breaks lines with CRLF. The basic decoder rejects such whitespace, which is
	 * why decode() strips it first.
	 */
	private static final java.util.Base64.Encoder LINE_ENCODER = java.util.Base64.getMimeEncoder();
	private static final java.util.Base64.Encoder ENCODER = java.util.Base64.getEncoder();
	private static final java.util.Base64.Decoder DECODER = java.util.Base64.getDecoder();

	private Base64() {
	}

	/**
	 * Encodes the bytes, breaking the output into lines of 76 characters separated by CRLF.
	 */
	public static String encode(byte[] bytes) {
		return LINE_ENCODER.encodeToString(bytes);
	}

	/**
	 * Encodes the bytes on a single line.
	 */
	public static String encodeWithoutWhitespace(byte[] bytes) {
		return ENCODER.encodeToString(bytes);
	}

	/**
	 * Decodes the Base64 text, ignoring any whitespace in it.
	 *
	 * @throws Base64DecodingException if the text is null or holds anything but Base64 characters and padding
	 */
	public static byte[] decode(String encoded) throws Base64DecodingException {
		if (encoded == null) {
			throw new Base64DecodingException("Unable to decode null", null);
		}
		try {
			// The basic decoder treats '=' as the end of the data but does not require it, so
			// unpadded input is accepted.
			return DECODER.decode(stripWhitespace(encoded));
		} catch (IllegalArgumentException e) {
			throw new Base64DecodingException("Invalid Base64: " + e.getMessage(), e);
		}
	}

	/**
	 * Whether the text decodes as Base64 (whitespace ignored).
	 */
	public static boolean isValid(String encoded) {
		// Validates by decoding fully; null gives false.
		try {
			decode(encoded);
			return true;
		} catch (Base64DecodingException e) {
			return false;
		}
	}

	private static String stripWhitespace(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
