/*
 * Pairs a pass or fail flag with the set of reasons a password failed the complexity rules.
 */
package com.renrilin.auth;

import java.util.EnumSet;

public class PasswordComplexityTestResult {
    
    public static enum FailureType {
        NONE,
        UNKNOWN,
        PASSWORD_LENGTH,
        UPPERCASE_REQUIRED,
        LOWERCASE_REQUIRED,
        DIGIT_REQUIRED,
        REPEATING_CHARS,
        DICIONTARY_WORD,
        WHITESPACE
    }
    
    private final boolean isValid;
    /**
     * Stored and returned as the same set that was passed in, and it can hold several reasons at
     * once.
     */
    private final EnumSet<FailureType> failureType;
    
    public PasswordComplexityTestResult(boolean isValid, EnumSet<FailureType> failureType) {
        this.isValid = isValid;
        this.failureType = failureType;
    }
    
    public boolean isValid() {
        return isValid;
    }
    
    /**
     * Get the types of failure.
     */
    public EnumSet<FailureType> getFailureType() {
        return failureType;
    }
}
