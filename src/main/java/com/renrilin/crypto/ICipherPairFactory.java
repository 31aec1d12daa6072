package com.renrilin.crypto;

import com.renrilin.utils.Utf8;

/**
 * Creates {@link ICipherPair}s from a password or from raw key bytes.
 */
public interface ICipherPairFactory {

	/**
	 * Blowfish128Factory turns the password into bytes with passwordToBytes and hands them to
	 * create(byte[]).
	 */
	ICipherPair create(String password) throws CryptoException;

	ICipherPair create(byte[] key) throws CryptoException;

	/**
	 * The key bytes of a password: its UTF-8 encoding.
	 */
	default byte[] passwordToBytes(String password) {
		return Utf8.getBytes(password);
	}
}
