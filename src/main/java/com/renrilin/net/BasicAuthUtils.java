/*
 * Builds and parses HTTP Basic Authorization header values. toAuthorizationHeader joins username
 * and password with a colon, UTF-8 and Base64 encodes the result, and puts the "BASIC" scheme word
 * in front. fromAuthorizationHeader strips the scheme word case-insensitively and passes the rest
 * to fromEncodedUsernamePassword, which decodes it and splits at the first colon. Parse failures
 * become an empty Optional rather than an exception.
 */
package com.renrilin.net;

import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.Utf8;

import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Note: It is generally considered bad practice to use basic auth on the wire without SSL
 */
public class BasicAuthUtils {
    /**
     * The pattern is anchored and case-insensitive, so "Basic", "basic" and "BASIC" are all
     * stripped.
     */
    private static final Pattern BASIC_AUTH_PREFIX = Pattern.compile("^(?i)BASIC");

    public static String toAuthorizationHeader(String username, String password) {
        // A colon inside the username does not survive a round trip, because parsing splits at the
        // first colon and moves the rest into the password.
        String credentials = username + ":" + password;
        String encodedCredentials = Base64.encodeWithoutWhitespace(Utf8.getBytes(credentials));
        return "BASIC" + " " + encodedCredentials;
    }

    public static Optional<UsernamePassword> fromAuthorizationHeader(String authorizationHeader) {
        // A null header throws here; getUsernameFromAuthorizationHeader filters out null and blank
        // values before calling this method.
        if (authorizationHeader.isEmpty()) {
            return Optional.empty();
        }
        // With limit 2, "Basic dXNlcjpwdw==" gives ["", " dXNlcjpwdw=="], and the second part
        // holds the credentials. A header that does not start with the scheme word has no match,
        // yields one part and is rejected.
        String[] headerParts = BASIC_AUTH_PREFIX.split(authorizationHeader.trim(), 2);
        if (headerParts.length != 2) {
            return Optional.empty();
        }
        String encodedUsernamePassword = headerParts[1].trim();
        return fromEncodedUsernamePassword(encodedUsernamePassword);
    }

    public static Optional<UsernamePassword> fromEncodedUsernamePassword(String encodedUsernamePassword) {
        String decodedUsernamePassword;
        try {
            decodedUsernamePassword = Utf8.newString(Base64.decode(encodedUsernamePassword));
        } catch (Base64DecodingException e) {
            return Optional.empty();
        }

        // Limit 2 keeps any further colons in the password: "user:pa:ss" gives password "pa:ss". A
        // decoded string with no colon yields one part and an empty result.
        String[] splitAroundColon = decodedUsernamePassword.split(":", 2);

        // the username is everything before the first colon
        if (splitAroundColon.length != 2) {
            return Optional.empty();
        }

        String username = splitAroundColon[0];
        String password = splitAroundColon[1];

        return Optional.of(new UsernamePassword(username, password));
    }

    /**
     * Null, empty or whitespace-only headers produce an empty result without reaching the parser.
     */
    public static Optional<String> getUsernameFromAuthorizationHeader(String authorizationHeader) {
        return Optional.ofNullable(authorizationHeader)
                .filter(StringUtils::isNotBlank)
                .flatMap(BasicAuthUtils::fromAuthorizationHeader)
                .map(UsernamePassword::getUsername);
    }

    /**
     * Immutable pair holding a decoded username and password.
     */
    public static class UsernamePassword {
        private final String username;
        private final String password;

        public UsernamePassword(final String username, final String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return this.username;
        }

        public String getPassword() {
            return this.password;
        }
    }
}
