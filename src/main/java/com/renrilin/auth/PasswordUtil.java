package com.renrilin.auth;

import com.renrilin.crypto.SecureRandomUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Random;

import org.passay.CharacterData;
import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.PasswordGenerator;

/**
 * Static helpers only. Every generator draws from the one shared Random supplied by
 * SecureRandomUtil.
 */
public class PasswordUtil {
    private final static Random random = SecureRandomUtil.getNewInstance();
    private final static int RETRY_THRESHOLD = 100;
    /**
     * The MinimalCharacterData sets are narrower than the English sets in expandedRules, so these
     * passwords only ever contain the characters listed in that enum.
     */
    private final static List<CharacterRule> readableRules = ImmutableList.of(
            new CharacterRule(MinimalCharacterData.LowerCase),
            new CharacterRule(MinimalCharacterData.UpperCase),
            new CharacterRule(MinimalCharacterData.Digit)
    );
    private final static List<CharacterRule> expandedRules = ImmutableList.of(
            new CharacterRule(EnglishCharacterData.UpperCase),
            new CharacterRule(EnglishCharacterData.LowerCase),
            new CharacterRule(EnglishCharacterData.Digit)
    );

    @VisibleForTesting protected static final int DEFAULT_PASSWORD_LENGTH = 20;
    @VisibleForTesting protected static final int DEFAULT_FULL_CHARSET_PASSWORD_LENGTH = 32;
    @VisibleForTesting protected static final int API_PASSWORD_LENGTH = 44;

    private PasswordUtil() { }

    /**
     * Unlike generatePassword(int, List), this skips the length precondition, the
     * PasswordComplexity check and the retry loop, so it returns passay's first result.
     */
    public static String generatePasswordWithFullCharSet() {
        PasswordGenerator passwordGenerator = new PasswordGenerator(random);
        return passwordGenerator.generatePassword(DEFAULT_FULL_CHARSET_PASSWORD_LENGTH, expandedRules);
    }
    
    /***
     * Generate a password with the first set of character rules:
     *     AlphaNumeric {abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRTUVWXY346789}
     *     20 Character Password
     * @return new password
     */
    public static String generatePassword() {
        return generatePassword(DEFAULT_PASSWORD_LENGTH, readableRules);
    }
    
    /***
     * Generate a password with the first set of character rules:
     *     AlphaNumeric {abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRTUVWXY346789}
     *     {length} Character Password
     * @return new password
     */
    public static String generatePassword(int length) {
        return generatePassword(length, readableRules);
    }

    /***
     * Generate a password with the second set of character rules:
     * Full alphanumeric set
     *     44 Character Password
     * @return a random alphanumeric password
     */
    public static String generateApiPassword() {
        return generatePassword(API_PASSWORD_LENGTH, expandedRules);
    }
    
    /**
     * Throws IllegalArgumentException when length is below getMinimumLength(rules). Each attempt
     * is checked with PasswordComplexity, and after RETRY_THRESHOLD (100) rejected attempts a
     * RuntimeException is thrown.
     */
    public static String generatePassword(int length, List<CharacterRule> rules) {
        // Make sure length is large enough that we can always generate a valid password.
        int minimum = getMinimumLength(rules);
        Preconditions.checkArgument(length >= minimum, "Requested length of %s is less than the minimum of %s.", length, minimum);
        PasswordGenerator generator = new PasswordGenerator(random);
        String ret;
        for (int attempts = 0; attempts < RETRY_THRESHOLD; ++attempts) {
            ret = generator.generatePassword(length, rules);
            if (PasswordComplexity.testComplexity(ret).isValid()) {
                return ret;
            }
        }

        throw new RuntimeException("Failed to generate a valid random password after " + RETRY_THRESHOLD + " attempts.");
    }

    /***
     * The minimum length is the sum of the required characters for each character rule, or 8 (which ever is greater)
     * @param rules
     * @return minimum length required to create a password that conforms to the password policy.
     */
    private static int getMinimumLength(List<CharacterRule> rules) {
        int ret = 0;
        for (CharacterRule rule : rules) {
            ret += rule.getNumberOfCharacters();
        }
        // A CharacterRule built with only CharacterData requires one character by default, so the
        // three built-in rule lists sum to 3 and the floor of 8 applies.
        return Math.max(ret, 8);
    }
    
    /**
     * The error codes are empty strings. Only the character sets are used here.
     */
    public static enum MinimalCharacterData implements CharacterData {
        LowerCase("", "abcdefghijkmnopqrstuvwxyz"),
        UpperCase("", "ABCDEFGHJKLMNPQRTUVWXY"),
        Digit("", "346789");

        private final String errorCode;
        private final String characters;

        MinimalCharacterData(String errorCode, String characters) {
            this.errorCode = errorCode;
            this.characters = characters;
        }


        /* (non-Javadoc)
         * @see org.passay.CharacterData#getErrorCode()
         */
        public String getErrorCode() {
            return this.errorCode;
        }


        /* (non-Javadoc)
         * @see org.passay.CharacterData#getCharacters()
         */
        public String getCharacters() {
            return this.characters;
        }

    }
}
