package com.renrilin.crypto;

/**
 * A matched encrypting and decrypting cipher over one key.
 */
public interface ICipherPair {

	byte[] encrypt(byte[] data) throws CryptoException;

	/**
	 * Expects the output of encrypt from a pair with the same key and settings; other input may
	 * raise CryptoException.
	 */
	byte[] decrypt(byte[] edata) throws CryptoException;

	/**
	 * The number of bytes that {@link #encrypt(byte[])} gives for an input of the given length.
	 */
	int getEncryptOutputSize(int inputLength) throws CryptoException;

	/**
	 * The largest number of bytes that {@link #decrypt(byte[])} gives for an input of the given length.
	 */
	int getDecryptOutputSize(int inputLength) throws CryptoException;
}
