/*
 * Recognizes an Authorization header of the form "login_token <value>", with the prefix matched in
 * any letter case, and extracts the trimmed value after it.
 */
package com.renrilin.net;

import java.util.regex.Pattern;

public class LoginTokenAuthHeaderParser {
    public static final String LOGIN_TOKEN = "login_token";

	private static final Pattern LOGIN_TOKEN_PATTERN = Pattern.compile("^(?i)login_token .+");

	public static boolean isAuthorizationHeader(String authorizationHeader) {
		if (authorizationHeader == null) {
			return false;
		}
		return LOGIN_TOKEN_PATTERN.matcher(authorizationHeader).matches();
	}

	public static String fromAuthorizationHeader(String authorizationHeader) {
		if (!isAuthorizationHeader(authorizationHeader)) {
			throw new IllegalArgumentException("Invalid login token header");
		}

		// This skips the 11-character prefix whatever its case, so "LOGIN_TOKEN  abc " yields
		// "abc"; a value made only of spaces yields "".
		return authorizationHeader.substring(LOGIN_TOKEN.length()).trim();
	}
}
