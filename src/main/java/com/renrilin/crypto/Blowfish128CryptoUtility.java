/*
 * Encrypts and decrypts byte arrays and serialized objects with one cipher pair per distinct key,
 * held in a private static cache. Each public method first gets the pair for its key from
 * BlowfishCache.getInstance, which builds and stores it on first use, then calls the pair inside a
 * block synchronized on it, so threads sharing a key take turns while different keys run in
 * parallel. The object and gzip variants compress before encrypting and decrypt before
 * uncompressing, so data must be read back with the counterpart of the method that wrote it.
 */
package com.renrilin.crypto;

import com.renrilin.io.CompressUtility;
import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.util.HashMap;

public class Blowfish128CryptoUtility {
	/**
	 * Shared by every caller in the process; this code adds an entry per distinct key and never
	 * removes one.
	 */
	private static BlowfishCache blowfishCache = new BlowfishCache();

	public static Object decryptObject(byte[] key, byte[] bytesToDecrypt) throws IOException, ClassNotFoundException, CryptoException {
		return CompressUtility.uncompressObject(decrypt(key, bytesToDecrypt));
	}

	public static byte[] encryptObject(byte[] key, Object objectToEncrypt) throws IOException, CryptoException {
		return encrypt(key, CompressUtility.compressObject(objectToEncrypt));
	}

	public static byte[] decrypt(byte[] key, byte[] bytesToDecrypt) throws CryptoException {
		ICipherPair blowfish = blowfishCache.getInstance(key);
		synchronized (blowfish) {
			return blowfish.decrypt(bytesToDecrypt);
		}
	}

	public static int getDecryptOutputSize(byte[] key, int inputLen) throws CryptoException {
		ICipherPair blowfish = blowfishCache.getInstance(key);
		synchronized (blowfish) {
			return blowfish.getDecryptOutputSize(inputLen);
		}
	}

	public static byte[] encrypt(byte[] key, byte[] bytesToEncrypt) throws CryptoException {
		ICipherPair blowfish = blowfishCache.getInstance(key);
		synchronized (blowfish) {
			return blowfish.encrypt(bytesToEncrypt);
		}
	}

	public static int getEncryptOutputSize(byte[] key, int inputLen) throws CryptoException {
		ICipherPair blowfish = blowfishCache.getInstance(key);
		synchronized (blowfish) {
			return blowfish.getEncryptOutputSize(inputLen);
		}
	}

	/**
	 * Decrypt and decompress.
	 * 
	 * @param key
	 * @param bytes
	 * @return
	 * @throws CryptoException
	 * @throws IOException
	 */
	public static byte[] decryptAndUncompress(byte[] key, byte[] bytes) throws CryptoException, IOException {
		return CompressUtility.decompressGzip(decrypt(key, bytes));
	}

	/**
	 * Compress and encrypt.
	 * 
	 * @param key
	 * @param bytes
	 * @return
	 * @throws CryptoException
	 * @throws IOException
	 */
	public static byte[] compressAndEncrypt(byte[] key, byte[] bytes) throws CryptoException, IOException {
		return encrypt(key, CompressUtility.compressGzip(bytes));
	}

	@SuppressWarnings("deprecation")
	// only utility class should use this one
	private static class BlowfishCache {
		private final HashMap<ByteArray, ICipherPair> cache = new HashMap<ByteArray, ICipherPair>();
		private final ICipherPairFactory blowfish128Factory = new Blowfish128Factory();

		/**
		 * Synchronized on the cache, so two threads asking for the same new key at once cannot
		 * both create and store a pair; the key is wrapped in ByteArray rather than used as a raw
		 * byte[], whose map lookup would go by identity.
		 */
		public synchronized ICipherPair getInstance(byte[] key) throws CryptoException {
			ICipherPair eds;
			ByteArray mapKey = new ByteArray(key);
			eds = cache.get(mapKey);
			if (eds == null) {
				eds = blowfish128Factory.create(key);
				cache.put(mapKey, eds);
			}
			return eds;
		}
	}
}
