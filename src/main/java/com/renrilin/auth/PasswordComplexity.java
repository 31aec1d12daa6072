package com.renrilin.auth;

import com.renrilin.auth.PasswordComplexityTestResult.FailureType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.passay.CharacterRule;
import org.passay.DictionarySubstringRule;
import org.passay.EnglishCharacterData;
import org.passay.LengthRule;
import org.passay.PasswordData;
import org.passay.RepeatCharacterRegexRule;
import org.passay.Rule;
import org.passay.WhitespaceRule;
import org.passay.dictionary.ArrayWordList;
import org.passay.dictionary.WordListDictionary;

/**
 * Tests a password against the password policy: at least 8 characters, upper and lower case letters and a digit,
 * no character repeated 3 or more times in a row, no common password word, and no whitespace.
 */
public class PasswordComplexity {

    public static final int MIN_LENGTH = 8;

    public static final int MAX_REPEATED_CHARS = 3;

    /**
     * Words that commonly make up weak passwords; a password must not contain any of them (case ignored).
     */
    private static final String[] DICTIONARY_WORDS = { "password", "passw0rd", "letmein", "welcome", "qwerty",
        "asdf", "zxcvbn", "admin", "login", "iloveyou", "monkey", "dragon", "master", "shadow", "sunshine", "princess",
        "football", "baseball", "soccer", "hockey", "superman", "batman", "trustno1", "secret", "abc123", "123456",
        "654321", "changeme", "default", "access", "starwars", "whatever", "freedom", "computer", "internet",
        "backup" };

    /**
     * Maps each rule to the failure type reported when it fails. All rules run on every test, so
     * every failure is reported, not only the first.
     */
    private static final Map<Rule, FailureType> RULES = new LinkedHashMap<>();

    static {
        // Works on a clone so the constant array keeps its order. The case-insensitive sort
        // matches the caseSensitive false word list, which is searched in that order.
        String[] words = DICTIONARY_WORDS.clone();
        Arrays.sort(words, String.CASE_INSENSITIVE_ORDER);

        // Integer.MAX_VALUE leaves no upper bound on length.
        RULES.put(new LengthRule(MIN_LENGTH, Integer.MAX_VALUE), FailureType.PASSWORD_LENGTH);
        RULES.put(new CharacterRule(EnglishCharacterData.UpperCase, 1), FailureType.UPPERCASE_REQUIRED);
        RULES.put(new CharacterRule(EnglishCharacterData.LowerCase, 1), FailureType.LOWERCASE_REQUIRED);
        RULES.put(new CharacterRule(EnglishCharacterData.Digit, 1), FailureType.DIGIT_REQUIRED);
        // Rejects any character repeated 3 or more times in a row; "aab" passes and "aaab" fails.
        RULES.put(new RepeatCharacterRegexRule(MAX_REPEATED_CHARS), FailureType.REPEATING_CHARS);
        RULES.put(new DictionarySubstringRule(new WordListDictionary(new ArrayWordList(words, false))),
            FailureType.DICIONTARY_WORD);
        RULES.put(new WhitespaceRule(), FailureType.WHITESPACE);
    }

    private PasswordComplexity() {
    }

    /**
     * Tests the password against every rule.
     *
     * @return valid with failure type NONE, or not valid with each failed rule's type
     */
    public static PasswordComplexityTestResult testComplexity(String password) {
        // A null password is tested as the empty string, so it fails the length and character
        // rules instead of throwing.
        PasswordData data = new PasswordData(password == null ? "" : password);
        EnumSet<FailureType> failures = EnumSet.noneOf(FailureType.class);
        for (Map.Entry<Rule, FailureType> rule : RULES.entrySet()) {
            if (!rule.getKey().validate(data).isValid()) {
                failures.add(rule.getValue());
            }
        }
        if (failures.isEmpty()) {
            // NONE appears only in a passing result and never alongside a real failure type.
            return new PasswordComplexityTestResult(true, EnumSet.of(FailureType.NONE));
        }
        return new PasswordComplexityTestResult(false, failures);
    }
}
