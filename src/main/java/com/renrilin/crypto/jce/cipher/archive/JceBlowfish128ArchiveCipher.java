package com.renrilin.crypto.jce.cipher.archive;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.NonFipsUsedThoughtfully;
import com.renrilin.crypto.SymmetricAlgorithm;

/**
 * Archive block cipher: Blowfish/CBC with the first 128 bits of the archive key and a fixed IV.
 */
@NonFipsUsedThoughtfully(justification = "Blowfish reads archives that were written with it.")
public class JceBlowfish128ArchiveCipher extends JceArchiveCipher {

	public JceBlowfish128ArchiveCipher(byte[] key) throws CryptoException {
		// Needs at least 16 key bytes and uses the first 16, matching the zero-padded keys of
		// Blowfish128Factory.
		super(SymmetricAlgorithm.BLOWFISH, key, 128, false);
	}
}
