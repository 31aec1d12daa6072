/*
 * Builds and parses Authorization header values of the form "COMPUTER <base64>", where the Base64
 * text encodes "guid:loginHash:authDate" in UTF-8. Parsing strips the scheme word
 * case-insensitively, decodes, splits into three fields and converts the first and last fields to
 * longs. Any decoding, format or number failure gives an empty Optional from
 * fromAuthorizationHeader or null from fromEncodedCredentials.
 */
package com.renrilin.net;

import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.Utf8;
import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.regex.Pattern;

public class EndpointLoginAuthenticator {
    private static final String COMPUTER_AUTH = "COMPUTER";

    public String toAuthorizationHeader(long computerGuid, String loginHash, Long authDate) {
        // Both checks throw IllegalArgumentException before any encoding; without them the text
        // "null" would be written and the date could not be parsed back.
        Preconditions.checkArgument(loginHash != null, "Must provide a valid loginHash for auth");
        Preconditions.checkArgument(authDate != null, "Must provide a valid authDate for auth");

        // For example, guid 42, hash "ab" and date 1000 give "42:ab:1000". A colon inside
        // loginHash makes the header unparseable, because the extra field moves into the date and
        // fails the long parse.
        String computerCredentials = computerGuid + ":" + loginHash + ":" + authDate;
        String encodedComputerCredentials = Base64.encodeWithoutWhitespace(Utf8.getBytes(computerCredentials));
        return COMPUTER_AUTH + " " + encodedComputerCredentials;
    }

    /**
     * The pattern is anchored and case-insensitive, so "computer" and "Computer" headers are also
     * accepted.
     */
    public static final Pattern COMPUTER_AUTH_PREFIX = Pattern.compile("^(?i)" + COMPUTER_AUTH);

    public Optional<EndpointCredentials> fromAuthorizationHeader(String authorizationHeader) {
        // A null header throws here; only an empty one returns empty.
        if (authorizationHeader.isEmpty()) {
            return Optional.empty();
        }
        // A header without the scheme word has no match, yields one part and is rejected below.
        String[] headerParts = COMPUTER_AUTH_PREFIX.split(authorizationHeader.trim(), 2);
        if (headerParts.length != 2) {
            //wrong format for header
            return Optional.empty();
        }
        String encodedComputerCredentials = headerParts[1].trim();
        // ofNullable turns the null failure value from fromEncodedCredentials into an empty
        // Optional.
        return Optional.ofNullable(fromEncodedCredentials(encodedComputerCredentials));

    }

    public EndpointCredentials fromEncodedCredentials(String encodedComputerCredentials) {
        String decodedComputerCredentials;
        try {
            decodedComputerCredentials = Utf8.newString(Base64.decode(encodedComputerCredentials));
        } catch (Base64DecodingException e) {
            return null;
        }

        // With limit 3, any extra colons end up in the third field, which then fails the long
        // parse.
        String[] splitAroundColon = decodedComputerCredentials.split(":", 3);
        if (splitAroundColon.length != 3) {
            return null;
        }
        long computerGuid;
        Long authDate;
        try {
            // Long.valueOf accepts a leading sign, so "-5" parses as a guid or date.
            computerGuid = Long.valueOf(splitAroundColon[0]);
            authDate = Long.valueOf(splitAroundColon[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        // The middle field is passed through as the login hash without any check, and it may be
        // empty.
        String dataKeyChecksum = splitAroundColon[1];

        return new EndpointCredentials(computerGuid, dataKeyChecksum, authDate);
    }

}
