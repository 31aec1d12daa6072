/*
 * Wraps a 16-byte MD5 checksum and adds static helpers that map between nullable values, the
 * sentinel array NULL, ByteBuffer reads and IDigestValue.
 */
package com.renrilin.crypto;

import com.renrilin.hash.DigestValueFactory;
import com.renrilin.hash.IDigestValue;
import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

public class MD5Value extends ByteArray {
	static final long serialVersionUID = -5620433760201584692L;

	public static final int LENGTH = 16;
	public static final byte[] NULL = new byte[LENGTH];

	public MD5Value(byte[] array) {
		super(array);

		// Any other length, zero included, throws, so every instance holds exactly LENGTH bytes.
		if (array.length != LENGTH)
			throw new RuntimeException("Invalid MD5 checksum length=" + array.length);
	}

	public static MD5Value newMD5Value(byte[] bytes) {
		return bytes != null ? new MD5Value(bytes) : null;
	}

	/**
	 * Turns the sentinel back into null, so toNullBytes on write and nullCheck on read undo each
	 * other.
	 */
	public static byte[] nullCheck(byte[] bytes) {
		return (bytes == null || equals(bytes, NULL) ? null : bytes);
	}

	public static final byte[] toNullBytes(ByteArray ba) {
		return (ba != null ? ba.array() : NULL);
	}

	public static boolean isNull(MD5Value val) {
		return val == null ? true : equals(val.array(), NULL);
	}

	public static byte[] getMD5Bytes(ByteBuffer buf) {
		return getMD5Bytes(buf, false);
	}

	public static byte[] getMD5Bytes(ByteBuffer buf, boolean nullCheck) {
		byte[] bytes = new byte[16];
		// Advances the buffer by 16 bytes; with fewer remaining, ByteBuffer.get throws
		// BufferUnderflowException.
		buf.get(bytes);
		return nullCheck ? nullCheck(bytes) : bytes;
	}

	public static MD5Value getNullableMD5Bytes(ByteBuffer buf) {
		return newMD5Value(getMD5Bytes(buf, true));
	}

	// Provide interop between MD5Value and IDigestValue
	public static IDigestValue toDigestValue(MD5Value md5Value) {
		if (md5Value == null) {
			return null;
		} else {
			return new DigestValueFactory().create(md5Value.array());
		}
	}

	public static MD5Value fromDigestValue(IDigestValue digestValue) {
		if (digestValue == null) {
			return null;
		} else {
			// A digest whose bytes are not LENGTH long makes the MD5Value constructor throw.
			return newMD5Value(digestValue.getBytes());
		}
	}
}
