package com.renrilin.crypto;

import com.renrilin.crypto.jce.Code42JceException;
import com.renrilin.utils.ByteArray;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Value extends ByteArray {
	private static final long serialVersionUID = -8108616929377504699L;
	/**
	 * Marker made of 32 bytes of -1 (0xFF), distinct from the value createNull builds.
	 */
	public static SHA256Value DELETED = new SHA256Value(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });
	public static final int LENGTH = 32;

	public SHA256Value(byte[] bytes) {
		super(bytes);
		if (bytes.length != LENGTH)
			throw new RuntimeException("Invalid SHA-256 checksum length=" + bytes.length);
	}

	/**
	 * Create a null key, a magic key that is not treated like a real SHA-256 key.
	 * 
	 * @return zero byte key.
	 */
	public static SHA256Value createNull() {
		return new SHA256Value(new byte[LENGTH]);
	}

	public static SHA256Value generateChecksum(byte[] bytes) {
		try {
			// A new MessageDigest per call, so concurrent callers share no digest state.
			MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
			sha256Digest.update(bytes);
			return new SHA256Value(sha256Digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new Code42JceException(e); // This shouldn't happen
		}
	}

	/**
	 * Generate the checksum of a block of memory in a ByteBuffer
	 * 
	 * @param bytes
	 * @return SHA256Value This method has a strict contract that the SHA256 will only be computed over a block of memory
	 *         between the position and the limit of the ByteBuffer
	 */
	public static SHA256Value generateChecksum(ByteBuffer bytes) {
		try {
			MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
			// update consumes the buffer: afterwards position equals limit, so a caller that needs
			// the bytes again must rewind or pass a duplicate.
			sha256Digest.update(bytes);
			return new SHA256Value(sha256Digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new Code42JceException(e); // This shouldn't happen
		}
	}

	/**
	 * Convenience method for building a new SHA256Value object that will return null on a null input
	 * 
	 * @param bytes
	 * @return a valid SHA256Value or null if the input byte[] is null
	 */
	public static SHA256Value newSha256Value(byte[] bytes) {
		return bytes != null ? new SHA256Value(bytes) : null;
	}

	/**
	 * Generate the checksum of a String.
	 * 
	 * @param source
	 * @return SHA256Value, of source in bytes where the charset is UTF-8
	 */
	public static SHA256Value generateChecksum(String source) {
		// UTF-8 is fixed so the checksum does not depend on the platform default charset.
		return generateChecksum(source.getBytes(Charsets.UTF_8));
	}
}
