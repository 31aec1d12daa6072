package com.renrilin.crypto;

/**
 * Symmetric block ciphers, with the JCE transformation used for each.
 */
public enum SymmetricAlgorithm {
	/**
	 * Blowfish has 8-byte blocks and AES 16-byte blocks; changing a transformation string would
	 * stop earlier output from decrypting.
	 */
	BLOWFISH("Blowfish", "Blowfish/CBC/PKCS5Padding", 8),
	AES("AES", "AES/CBC/PKCS5Padding", 16);

	private final String algorithmName;
	private final String transformation;
	/**
	 * Also the CBC IV length; JceArchiveCipher sizes IVs and padding from it.
	 */
	private final int blockSizeInBytes;

	private SymmetricAlgorithm(String algorithmName, String transformation, int blockSizeInBytes) {
		this.algorithmName = algorithmName;
		this.transformation = transformation;
		this.blockSizeInBytes = blockSizeInBytes;
	}

	/**
	 * The JCE algorithm name, as used for a {@link javax.crypto.spec.SecretKeySpec}.
	 */
	public String algorithmName() {
		return algorithmName;
	}

	/**
	 * The JCE transformation, as given to {@link javax.crypto.Cipher#getInstance(String)}.
	 */
	public String transformation() {
		return transformation;
	}

	public int blockSizeInBytes() {
		return blockSizeInBytes;
	}
}
