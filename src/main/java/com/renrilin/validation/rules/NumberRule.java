/*
 * Accepts only non-null strings of one or more digits: "042" passes, while "", "-4" and "1.5"
 * fail.
 */
package com.renrilin.validation.rules;

import java.util.regex.Pattern;

public class NumberRule {

    private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");

    public static boolean isValidWholeNumber(String aString) {
        return aString != null && DIGIT_PATTERN.matcher(aString).matches();
    }
}
