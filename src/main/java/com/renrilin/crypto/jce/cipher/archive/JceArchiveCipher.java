/*
 * Holds one cipher for each direction, both built and set to the fixed IV in the constructor, and
 * each guarded by its own lock. Encryption and decryption on one instance may overlap, but calls
 * in the same direction take turns. Subclasses only choose the algorithm, key size and IV mode.
 * The two size methods predict how long the output of encrypt and decrypt will be.
 */
package com.renrilin.crypto.jce.cipher.archive;

import com.renrilin.crypto.CipherUtil;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.SymmetricAlgorithm;

import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CBC/PKCS5 cipher pair the archive ciphers share. The cipher key is the leading bits of the archive key. With a
 * fixed IV (all zero bytes) equal data gives equal output; with a random IV each call to {@link #encrypt(byte[])}
 * draws a fresh IV and writes it ahead of the encrypted bytes, where {@link #decrypt(byte[])} reads it back.
 */
abstract class JceArchiveCipher implements ICipherPair {

	private final SymmetricAlgorithm algorithm;
	private final SecretKey secretKey;
	private final boolean randomIv;
	/**
	 * Also the IV length, since CBC takes one block of IV: 16 bytes for AES, 8 for Blowfish.
	 */
	private final int blockSize;
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	/**
	 * A Cipher keeps state between calls, so only one thread may use each at a time; separate
	 * locks let an encrypt and a decrypt overlap.
	 */
	private final ReentrantLock encryptLock = new ReentrantLock();
	private final ReentrantLock decryptLock = new ReentrantLock();

	JceArchiveCipher(SymmetricAlgorithm algorithm, byte[] key, int keySizeInBits, boolean randomIv)
		throws CryptoException {
		Objects.requireNonNull(key);
		// Example: the 448-bit Blowfish cipher needs at least 56 bytes of key, so a 32-byte key is
		// rejected here.
		if (key.length * 8 < keySizeInBits) {
			throw new CryptoException("key is too small for " + keySizeInBits + " bits. length=" + key.length);
		}
		this.algorithm = algorithm;
		this.secretKey = new SecretKeySpec(CipherUtil.getSizedKey(key, keySizeInBits, false), algorithm.algorithmName());
		this.randomIv = randomIv;
		this.blockSize = algorithm.blockSizeInBytes();
		try {
			this.encryptCipher = Cipher.getInstance(algorithm.transformation());
			this.decryptCipher = Cipher.getInstance(algorithm.transformation());
			// In random-IV mode this all-zero IV only gives the ciphers a valid first init; each
			// call replaces it.
			IvParameterSpec fixedIv = new IvParameterSpec(new byte[blockSize]);
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, fixedIv);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, fixedIv);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Error creating ciphers for " + algorithm, e);
		}
	}

	@Override
	public byte[] encrypt(byte[] data) throws CryptoException {
		Objects.requireNonNull(data);
		encryptLock.lock();
		try {
			if (!randomIv) {
				// doFinal resets the cipher to its init state with the fixed IV, so every call
				// starts fresh.
				return encryptCipher.doFinal(data);
			}
			byte[] iv = new byte[blockSize];
			SecureRandomUtil.nextBytes(iv);
			// Re-init with the new IV before use; the IV fills the first block of the output and
			// the ciphertext follows it.
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] edata = new byte[getEncryptOutputSize(data.length)];
			System.arraycopy(iv, 0, edata, 0, blockSize);
			encryptCipher.doFinal(data, 0, data.length, edata, blockSize);
			return edata;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Error encrypting data with " + algorithm, e);
		} finally {
			encryptLock.unlock();
		}
	}

	@Override
	public byte[] decrypt(byte[] edata) throws CryptoException {
		Objects.requireNonNull(edata);
		decryptLock.lock();
		try {
			if (!randomIv) {
				return decryptCipher.doFinal(edata);
			}
			if (edata.length < blockSize) {
				throw new CryptoException("Encrypted data is shorter than its IV. length=" + edata.length);
			}
			// The first block is read back as the IV; the remaining bytes are the ciphertext.
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(edata, 0, blockSize));
			return decryptCipher.doFinal(edata, blockSize, edata.length - blockSize);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Error decrypting data with " + algorithm, e);
		} finally {
			decryptLock.unlock();
		}
	}

	@Override
	public int getEncryptOutputSize(int inputLength) {
		// PKCS5 always adds 1..blockSize bytes of padding
		int padded = (inputLength / blockSize + 1) * blockSize;
		// Example: 20 bytes under AES pad to (20/16+1)*16 = 32, or 48 with the IV; 16 bytes also
		// pad to 32.
		return randomIv ? blockSize + padded : padded;
	}

	@Override
	public int getDecryptOutputSize(int inputLength) {
		// An upper bound, since padding is only stripped during decryption; with a random IV the
		// IV block is subtracted, and shorter input gives 0.
		return randomIv ? Math.max(0, inputLength - blockSize) : inputLength;
	}

	@Override
	public String toString() {
		// Reports the length of the sized key, not of the archive key passed in.
		return getClass().getSimpleName() + "[" + algorithm + ", " + secretKey.getEncoded().length * 8 + " bits"
			+ (randomIv ? ", random IV" : "") + "]";
	}
}
