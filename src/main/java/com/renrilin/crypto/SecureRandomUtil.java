/*
 * Shares one SecureRandom for random bytes and ints across the program; getNewInstance instead
 * gives a separate generator.
 */
package com.renrilin.crypto;

import java.security.SecureRandom;

public class SecureRandomUtil {

	private static final SecureRandom RANDOM = getNewInstance();

	private SecureRandomUtil() {
	}

	public static SecureRandom getNewInstance() {
		return new SecureRandom();
	}

	public static void nextBytes(byte[] bytes) {
		RANDOM.nextBytes(bytes);
	}

	public static int nextInt() {
		return RANDOM.nextInt();
	}
}
