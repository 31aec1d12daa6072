/*
 * Converts RSA keys between Java key objects and Base64 text, using X.509 SubjectPublicKeyInfo for
 * public keys and PKCS#8 for private keys, and also generates key pairs and public-key checksums.
 * The String parsers decode Base64 first and hand the bytes to the byte[] overloads, which build a
 * fresh KeyFactory through newRsaKeyFactory on every call, so no factory is shared between calls
 * or threads.
 */
package com.renrilin.crypto;

import com.renrilin.hash.MD5Digest;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAKeyUtility {
	private static final String RSA = "RSA";

	private static KeyFactory newRsaKeyFactory() {
		try {
			return KeyFactory.getInstance(RSA);
		} catch (NoSuchAlgorithmException e) {
			// RSA is an algorithm every Java platform must provide, so the checked exception is
			// rethrown unchecked instead of being declared by every caller.
			throw new RuntimeException(e);// Should not happen
		}
	}

	public static KeyPair generateKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
			// The key size is passed on as given; a size the provider does not support makes
			// initialize throw InvalidParameterException.
			generator.initialize(keySize, SecureRandomUtil.getNewInstance());
			return generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);// Should not happen
		}
	}

	public static String getChecksum(PublicKey publicKey) {
		// Hex MD5 over the key's encoded form, so the same public key always yields the same
		// string.
		return MD5Digest.generateChecksum(publicKey.getEncoded()).asHex();
	}

	/**
	 * @param publicKey
	 * @return Public key base64 encoded in the X509 format (Subject Public Key Info )
	 */
	public static String getBase64Encoded(PublicKey publicKey) {
		// Wraps the encoded bytes in X509PublicKey so both public-key overloads share one encoding
		// path.
		return getBase64Encoded(new X509PublicKey(publicKey.getEncoded()));
	}

	public static String getBase64Encoded(X509PublicKey publicKeyX509) {
		return Base64.encodeWithoutWhitespace(publicKeyX509.array());
	}

	public static X509PublicKey getX509PublicKey(String publicKeyBase64) {
		try {
			return new X509PublicKey(Base64.decode(publicKeyBase64));
		} catch (Base64DecodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static PublicKey getPublicKey(String base64Encoded) throws GeneralSecurityException {
		try {
			byte[] x509Encoded = Base64.decode(base64Encoded);
			return getPublicKey(x509Encoded);
		} catch (Base64DecodingException e) {
			// Bad Base64 is reported as IllegalArgumentException, while bytes that decode but are
			// not a valid X.509 key come back as GeneralSecurityException from generatePublic.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Handles a public key in the X509 format (Subject Public Key Info )
	 */
	public static PublicKey getPublicKey(byte[] x509Encoded) throws GeneralSecurityException {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509Encoded);
		KeyFactory keyFactory = newRsaKeyFactory();
		return keyFactory.generatePublic(keySpec);
	}

	/**
	 * @param privateKey
	 * @return Private key base64 encoded in the PKCS8 format.
	 */
	public static String getBase64Encoded(PrivateKey privateKey) {
		return Base64.encodeWithoutWhitespace(privateKey.getEncoded());
	}

	public static String getBase64EncodedWithNewlines(PrivateKey privateKey) {
		return Base64.encode(privateKey.getEncoded());
	}

	public static PrivateKey getPrivateKey(String base64Encoded) throws GeneralSecurityException {
		try {
			byte[] pkcs8Encoded = Base64.decode(base64Encoded);
			return getPrivateKey(pkcs8Encoded);
		} catch (Base64DecodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Handles a private key in the PKCS 8 format (Private-Key Information Syntax Standard)
	 */
	public static PrivateKey getPrivateKey(byte[] pkcs8Encoded) throws GeneralSecurityException {
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Encoded);
		KeyFactory keyFactory = newRsaKeyFactory();
		return keyFactory.generatePrivate(keySpec);
	}
}
