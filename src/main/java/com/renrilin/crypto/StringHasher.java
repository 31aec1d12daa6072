/*
 * Hashes passwords by pairing a HashStrategy with a SaltStrategy and a fixed iteration count. hash
 * generates a new salt when none is given and returns the strategy's digest together with its
 * salt, while hashPassword returns only the digest for a salt the caller supplies, such as one
 * that getSalt pulled from a stored string. Both reject a null password, return null for an empty
 * one and treat a null salt as empty.
 */
package com.renrilin.crypto;

import com.renrilin.crypto.digest.C42HashStrategy;
import com.renrilin.crypto.digest.HashStrategy;
import com.renrilin.crypto.digest.PasswordHashStrategyResult;

import java.io.Serializable;

public class StringHasher implements Serializable {
	private static final long serialVersionUID = 1686355972725139707L;

	public static final String ALGORITHM_SHA = "SHA-1";

	/**
	 * Default hasher: C42HashStrategy, 32 random salt bytes per hash, 4242 iterations.
	 */
	public static final StringHasher C42 = new StringHasher("C42 Hasher", new C42HashStrategy(), SaltStrategy.buildC42(), 4242);
	@SuppressWarnings("nls")
	public static final String PASSWORD_LOG_STARS = "****";

	private final HashStrategy hashStrategy;
	private final String name;
	private final SaltStrategy saltStrategy;
	private final int iterations;

	public StringHasher(String name, HashStrategy hashStrategy, SaltStrategy saltStrategy, int iterations) {
		this.name = name;
		this.hashStrategy = hashStrategy;
		this.saltStrategy = saltStrategy;
		this.iterations = iterations;
	}

	public byte[] getSalt(String hashSalt) {
		return saltStrategy.extractSalt(hashSalt);
	}

	public boolean isValidHash(String hashSalt) {
		return hashStrategy.isValidHash(hashSalt);
	}

	/**
	 * Hash the password with the provided salt. If no salt is provided an empty one is used.
	 * 
	 * @param password
	 *            The password to hash.
	 * @param salt
	 *            The salt portion of the password hash.
	 * @return The finalized digest without the salt, or null for an empty password.
	 */
	public String hashPassword(String password, byte[] salt) {
		if (password == null) {
			throw new IllegalArgumentException("Unable to create password hash. The password is null.");
		}

		if (password.length() == 0) {
			return null;
		}

		byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
		if (salt != null) {
			bSalt = salt;
		}

		try {
			PasswordHashStrategyResult result = hashStrategy.hash(password.toCharArray(), bSalt, iterations);
			return result.getFinalizedDigest();
		} catch (Throwable e) {
			throw new RuntimeException("Unable to get password hash using strategy: " + hashStrategy, e);
		}
	}

	public String hash(String password) {
		// A fresh salt on each call, so with a random salt strategy, hashing the same password
		// twice gives different strings.
		return hash(password, saltStrategy.generateSalt());
	}

	public String hash(String password, byte[] salt) {
		if (password == null) {
			throw new IllegalArgumentException("Unable to create password hash. The password is null.");
		}

		if (password.length() == 0) {
			return null;
		}

		byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
		if (salt != null) {
			bSalt = salt;
		}

		try {
			PasswordHashStrategyResult result = hashStrategy.hash(password.toCharArray(), bSalt, iterations);
			return result.getFinalizedDigestAndSalt();
		} catch (Throwable e) {
			throw new RuntimeException("Unable to get password hash using strategy: " + hashStrategy, e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
