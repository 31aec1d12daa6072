package com.renrilin.net;

import com.renrilin.utils.Pair;

import java.util.Optional;
import java.util.regex.Pattern;

public class TokenAuthUtils {
	public static final String TOKEN = "TOKEN";

	private static final Pattern TOKEN_AUTH_PREFIX = Pattern.compile("^(?i)TOKEN");
	/**
	 * Only lowercase letters and digits pass, so any uppercase character fails.
	 */
	private static final Pattern tokenPattern = Pattern.compile("[0-9a-z]+");
	private static final String TOKEN_DELIMITER = "-";
	private static final int TOKEN_PART_LENGTH = 26;
	/**
	 * 26 * 2 + 1 = 53 characters: two 26-character parts joined by "-".
	 */
	private static final int TOKEN_LENGTH = TOKEN_PART_LENGTH * 2 + TOKEN_DELIMITER.length();

	public static Optional<Pair<String, String>> fromAuthorizationHeader(String authorizationHeader) {
		// A null header throws NullPointerException here instead of returning empty.
		if (authorizationHeader.isEmpty()) {
			// Empty string passed
			return Optional.empty();
		}

		// With a limit of 2, "token abc-def" splits into "" and " abc-def". A header that does not
		// start with the prefix yields one part.
		String[] headerParts = TOKEN_AUTH_PREFIX.split(authorizationHeader.trim(), 2);
		if (headerParts.length != 2) {
			// Either no authorization header or prefix not found
			return Optional.empty();
		}

		// A malformed token throws, so empty is returned only for an empty header or a missing
		// prefix.
		return Optional.ofNullable(validateAuthenticationToken(headerParts[1].trim()));
	}

	public static String combineAuthenticationToken(Pair<String, String> token) throws IllegalArgumentException {
		if (token == null) {
			throw new IllegalArgumentException("Token was null");
		}

		// Joins the parts without validating them.
		return token.getOne() + TOKEN_DELIMITER + token.getTwo();
	}

	public static Pair<String, String> validateAuthenticationToken(String token) throws IllegalArgumentException {
		if (token == null) {
			throw new IllegalArgumentException("Token was null");
		}

		if (token.length() != TOKEN_LENGTH) {
			throw new IllegalArgumentException("Token was not the expected length");
		}

		// Exactly one "-" gives two parts. Extra dashes fail here or in the per-part length check.
		String[] parts = token.split(TOKEN_DELIMITER);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Token could not be split into parts");
		}

		return validateAuthenticationToken(parts[0], parts[1]);
	}

	/**
	 * Ensures that a token is valid
	 *
	 * @throws IllegalArgumentException Token is in an unexpected format
	 *
	 * @param part1 The first part of the token
	 * @param part2 The second part of the token
	 * @return The validated token in a pair
	 */
	public static Pair<String, String> validateAuthenticationToken(String part1, String part2)
			throws IllegalArgumentException {
		if (part1.length() != TOKEN_PART_LENGTH) {
			throw new IllegalArgumentException("First part of token was not the expected length");
		}

		if (part2.length() != TOKEN_PART_LENGTH) {
			throw new IllegalArgumentException("Second part of token was not the expected length");
		}

		// Check the format of the first part
		if (!tokenPattern.matcher(part1).matches()) {
			throw new IllegalArgumentException("First part of token was not in the expected format");
		}

		// Check the format of the second part
		if (!tokenPattern.matcher(part2).matches()) {
			throw new IllegalArgumentException("Second part of token was not in the expected format");
		}

		return Pair.of(part1, part2);
	}
}
