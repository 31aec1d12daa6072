/*
 * Tests that Basic, token, computer-login and login-token Authorization headers are built and
 * parsed back, and that malformed headers are refused. Most parsers return an empty Optional for a
 * wrong scheme or bad encoding. A well-formed scheme with a malformed token, a token that fails
 * validation, or a missing login hash throws IllegalArgumentException instead.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.utils.Pair;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** BasicAuthUtils, TokenAuthUtils, EndpointLoginAuthenticator and LoginTokenAuthHeaderParser. */
class AuthorizationHeadersTest {

	/**
	 * Two parts of 26 characters each, only lowercase letters and digits, which the token checks
	 * accept.
	 */
	private static final String PART1 = "abcdefghijklmnopqrstuvwxyz";
	private static final String PART2 = "0123456789abcdef0123456789";

	@Test
	void headersAreBuiltAndParsedBack() {
		String basic = BasicAuthUtils.toAuthorizationHeader("alice", "pa:ss");
		// Lowercasing the first six characters, "Basic ", shows the scheme matches whatever its
		// case.
		BasicAuthUtils.UsernamePassword user = BasicAuthUtils.fromAuthorizationHeader(basic.toLowerCase().substring(0, 6)
				+ basic.substring(6)).get();
		// The password keeps its colon, so only the first colon separates the user name from the
		// password.
		assertEquals("alice pa:ss", user.getUsername() + " " + user.getPassword());
		assertEquals(Optional.of("alice"), BasicAuthUtils.getUsernameFromAuthorizationHeader(basic));

		String token = TokenAuthUtils.combineAuthenticationToken(Pair.of(PART1, PART2));
		// A lowercase "token" scheme is accepted, and the header gives back both parts.
		assertEquals(Optional.of(Pair.of(PART1, PART2)), TokenAuthUtils.fromAuthorizationHeader("token " + token));

		EndpointLoginAuthenticator authenticator = new EndpointLoginAuthenticator();
		EndpointCredentials credentials = authenticator.fromAuthorizationHeader(
				authenticator.toAuthorizationHeader(42L, "loginHash", 1234L)).get();
		assertEquals("42 loginHash 1234", credentials.getComputerGuid() + " " + credentials.getLoginHash() + " "
				+ credentials.getAuthDate());

		assertTrue(LoginTokenAuthHeaderParser.isAuthorizationHeader("LOGIN_TOKEN abc.def"));
		// The scheme is matched whatever its case, and the surrounding spaces are trimmed from the
		// token.
		assertEquals("abc.def", LoginTokenAuthHeaderParser.fromAuthorizationHeader("login_token  abc.def "));
	}

	@Test
	void malformedHeadersAreRefused() {
		assertEquals(Optional.empty(), BasicAuthUtils.fromAuthorizationHeader("Bearer abc"));
		assertEquals(Optional.empty(), BasicAuthUtils.fromAuthorizationHeader("Basic !!!not-base64"));
		assertEquals(Optional.empty(), BasicAuthUtils.fromAuthorizationHeader("Basic bm9jb2xvbg=="));
		assertEquals(Optional.empty(), BasicAuthUtils.getUsernameFromAuthorizationHeader(" "));

		assertEquals(Optional.empty(), TokenAuthUtils.fromAuthorizationHeader("Basic " + PART1 + "-" + PART2));
		// The scheme is right but the token is malformed, so this throws rather than returning
		// empty.
		assertThrows(IllegalArgumentException.class, () -> TokenAuthUtils.fromAuthorizationHeader("TOKEN short-token"));
		assertThrows(IllegalArgumentException.class,
				() -> TokenAuthUtils.validateAuthenticationToken(PART1.toUpperCase(), PART2));
		assertThrows(IllegalArgumentException.class, () -> TokenAuthUtils.validateAuthenticationToken(PART1 + "_" + PART2));

		EndpointLoginAuthenticator authenticator = new EndpointLoginAuthenticator();
		// A Basic header is not a computer header, so the result is empty.
		assertEquals(Optional.empty(), authenticator.fromAuthorizationHeader("BASIC YTpi"));
		assertEquals(Optional.empty(), authenticator.fromAuthorizationHeader("COMPUTER !!!"));
		// "12:checksum" has no auth date
		assertEquals(Optional.empty(), authenticator.fromAuthorizationHeader("COMPUTER MTI6Y2hlY2tzdW0="));
		// A null login hash is refused when the header is built.
		assertThrows(IllegalArgumentException.class, () -> authenticator.toAuthorizationHeader(1L, null, 2L));

		// The scheme with no token after it does not count as a login-token header.
		assertFalse(LoginTokenAuthHeaderParser.isAuthorizationHeader("login_token"));
		assertThrows(IllegalArgumentException.class, () -> LoginTokenAuthHeaderParser.fromAuthorizationHeader("Bearer x"));
	}
}
