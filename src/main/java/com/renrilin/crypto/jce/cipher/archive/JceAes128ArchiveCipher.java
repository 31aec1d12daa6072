package com.renrilin.crypto.jce.cipher.archive;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.SymmetricAlgorithm;

/**
 * Archive block cipher: AES/CBC with the first 128 bits of the archive key and a fixed IV.
 */
public class JceAes128ArchiveCipher extends JceArchiveCipher {

	public JceAes128ArchiveCipher(byte[] key) throws CryptoException {
		// Needs at least 16 key bytes and uses the first 16.
		super(SymmetricAlgorithm.AES, key, 128, false);
	}
}
