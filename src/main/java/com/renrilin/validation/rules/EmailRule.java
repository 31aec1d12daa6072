package com.renrilin.validation.rules;

import com.sanctionco.jmail.EmailValidator;
import com.sanctionco.jmail.JMail;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EmailRule {

    public static final int MAX_DNS_LENGTH = 253;
    public static final int MAX_LOCAL_PART = 64;
    // There are conflicting sources regarding how the maximum length of Email addresses and it's components,
    // but this is the restriction we use because it seems to capture the edge cases RFC's allow.
    private static final int MAX_EMAIL_LENGTH = 254 + 64;

    // The "local part" of the e-mail is the part in the front of the @ sign.  (The latter part refers to the
    // domain names and various other stuff after the @ character).
    private static final String VALID_LOCAL_PART_CHARACTERS_FOR_REGEX = "a-zA-Z0-9.!#$%*/?|^{}`~&'+\\-=_";

    // No spaces and no other special characters are allowed in the local part:
    private static final Pattern INVALID_LOCAL_PART_CHARACTER_BLOCK_REGEX =
        Pattern.compile("[^" + VALID_LOCAL_PART_CHARACTERS_FOR_REGEX + "]+");

    // Add a prefix of the form deactivated_self_yyyy-MM-dd_, to an email address, and it will still
    // be considered valid:
    private static final String DEACTIVATED_PREFIX = "deactivated_self_";
    /**
     * 17 + 10 + 1 = 28 characters: the prefix, a yyyy-MM-dd date and the trailing underscore.
     */
    private static final int DEACTIVATED_PREFIX_LENGTH = DEACTIVATED_PREFIX.length() +
        ("yyyy-MM-dd".length()) + "_".length();

    /**
     * Shared by all calls; addresses without a top-level domain, such as user@localhost, fail.
     */
    private static final EmailValidator validation = JMail.validator().requireTopLevelDomain();

    // The library JMail uses a similar kind of regex test to determine if a string could be an Email
    // Address, so it's doing some of the heavy-lifting for us.
    public static boolean isValidEmail(String email) {

        String validateThisEmail = email;

        // Strip off the deactivation prefixes, when present, before performing validation.
        if (email != null && email.startsWith(DEACTIVATED_PREFIX)) {

            // The date part is not parsed; the fixed 28 characters are dropped whatever they
            // contain.
            validateThisEmail = email.substring(DEACTIVATED_PREFIX_LENGTH);
        }

        // This validation library doesn't seem to read length, but it may be worthwhile to add it
        // eventually if anyone puts in bogus information:
        return validation.isValid(validateThisEmail);
    }

    // Trims whitespace and replaces invalid characters before processing:
    public static String sanitizeLocalPart(String dirtyString) {
        // dirtyString must not be null. Lowercasing and trimming come first, so the dot rules
        // below see the final text.
        String result = dirtyString.toLowerCase().trim();

        // Denote consecutive .. as nothing:
        result = StringUtils.remove(result, "..").trim();

        result = StringUtils.stripStart(result, ".").trim();

        result = StringUtils.stripEnd(result, ".").trim();

        // Each run of disallowed characters becomes one underscore, e.g. "john smith@x" becomes
        // "john_smith_x". The "@" is not in the allowed set.
        return INVALID_LOCAL_PART_CHARACTER_BLOCK_REGEX.matcher(result).replaceAll("_");
    }

}
