package com.renrilin.crypto.jce.cipher.archive;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.SymmetricAlgorithm;

/**
 * Archive block cipher: AES/CBC with the first 256 bits of the archive key and a fresh random IV for each
 * call, kept ahead of its output.
 */
public class JceAes256RandomIvArchiveCipher extends JceArchiveCipher {

	public JceAes256RandomIvArchiveCipher(byte[] key) throws CryptoException {
		// Output is the 16-byte IV followed by the ciphertext, one block longer than fixed-IV
		// output.
		super(SymmetricAlgorithm.AES, key, 256, true);
	}
}
