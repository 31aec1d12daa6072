package com.renrilin.crypto;

import com.renrilin.crypto.jce.cipher.archive.JceBlowfish128ArchiveCipher;

/**
 * Creates 128-bit Blowfish cipher pairs. Keys and password bytes are sized to 128 bits, shorter ones zero-padded.
 *
 * @deprecated Blowfish is kept for data that was encrypted with it; use AES for new data.
 */
@Deprecated
public class Blowfish128Factory implements ICipherPairFactory {

	private static final int KEY_SIZE_IN_BITS = 128;

	@Override
	public ICipherPair create(String password) throws CryptoException {
		return create(passwordToBytes(password));
	}

	@Override
	public ICipherPair create(byte[] key) throws CryptoException {
		// Zero-pads to 16 bytes first, so a short password still meets the 128-bit minimum the
		// cipher checks; longer input keeps its first 16 bytes.
		return new JceBlowfish128ArchiveCipher(CipherUtil.getSizedKey(key, KEY_SIZE_IN_BITS, true));
	}
}
