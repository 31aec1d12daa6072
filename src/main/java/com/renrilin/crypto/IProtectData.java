package com.renrilin.crypto;

/**
 * Both directions work on whole byte arrays and report any failure as CryptoException.
 */
public interface IProtectData {
	/**
	 * Encrypt the given plaintext.
	 * 
	 * @param plaintext
	 * @return Encrypted plaintext.
	 * @throws CryptoException
	 */
	public byte[] encrypt(byte[] plaintext) throws CryptoException;

	/**
	 * Decrypt the given ciphertext.
	 * 
	 * @param ciphertext
	 * @return Decrypted ciphertext.
	 * @throws CryptoException
	 */
	byte[] decrypt(byte[] ciphertext) throws CryptoException;
}
