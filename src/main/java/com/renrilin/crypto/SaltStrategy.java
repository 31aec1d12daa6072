/*
 * Supplies salts for password hashing: each subclass decides how generateSalt makes a new salt,
 * while the shared extractSalt pulls a stored salt back out of a "hash:salt" string. buildC42
 * gives 32 random bytes per call, and buildDeterministicSalt gives the same seed bytes every time.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public abstract class SaltStrategy implements Serializable {
	private static final long serialVersionUID = 2729973209996269634L;
	protected static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	public static SaltStrategy buildC42() {
		return new C42SaltStrategy();
	}

	public static SaltStrategy buildDeterministicSalt(String saltSeed) {
		return new DeterministicSaltStrategy(saltSeed);
	}

	public byte[] extractSalt(String hashSalt) {
		if (StringUtils.isNotBlank(hashSalt)) {
			String[] hashSaltArray = hashSalt.split(":");
			// Only exactly two non-blank parts with valid Base64 after the colon qualify; an input
			// with a second colon, or one like "a:" where split drops the empty tail and leaves
			// one part, falls through to the empty array.
			if (hashSaltArray.length == 2 && StringUtils.isNotBlank(hashSaltArray[0]) && StringUtils.isNotBlank(hashSaltArray[1])
					&& Base64.isValid(hashSaltArray[1])) {
				try {
					return Base64.decode(hashSaltArray[1]);
				} catch (Base64DecodingException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return EMPTY_BYTE_ARRAY;
	}

	public abstract byte[] generateSalt();

	public static class DeterministicSaltStrategy extends SaltStrategy {
		private static final long serialVersionUID = 8015759575415160454L;
		private final String saltSeed;

		public DeterministicSaltStrategy(String saltSeed) {
			this.saltSeed = saltSeed;
		}

		@Override
		public byte[] generateSalt() {
			// Uses the platform default charset, so the same seed can give different bytes on
			// different platforms.
			return saltSeed.getBytes();
		}
	}

	public static class RandomBytesSaltStrategy extends SaltStrategy {
		private static final long serialVersionUID = 2236103602863189747L;
		private final int saltLengthInBytes;

		public RandomBytesSaltStrategy(int saltLengthInBytes) {
			this.saltLengthInBytes = saltLengthInBytes;
		}

		@Override
		public byte[] generateSalt() {
			byte[] bSalt = new byte[saltLengthInBytes];
			// Fills a new array on each call, so no two callers share a salt array.
			SecureRandomUtil.nextBytes(bSalt);
			return bSalt;
		}

	}

	public static class C42SaltStrategy extends RandomBytesSaltStrategy {
		public static final int NEW_SALT_SIZE = 32;
		public static final int MIN_SALT_SIZE = 8;
		private static final long serialVersionUID = 7241427244501989098L;

		public C42SaltStrategy() {
			super(NEW_SALT_SIZE);
		}
	}
}
