/*
 * Checks random password generation and the complexity rules. Generated passwords must pass the
 * complexity test. Each weak sample must fail with exactly the set of failure types listed for it.
 */
package com.renrilin.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.auth.PasswordComplexityTestResult.FailureType;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class PasswordComplexityTest {

    @Test
    void generatedPasswordsPassComplexity() {
        for (int i = 0; i < 20; i++) {
            String password = PasswordUtil.generatePassword();
            assertEquals(20, password.length());
            // The character class is the only alphabet a generated password may use. It leaves out
            // lowercase l, uppercase I, O, S and Z, and the digits 0, 1, 2 and 5.
            assertTrue(password.matches("[abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRTUVWXY346789]+"), password);
            assertTrue(PasswordComplexity.testComplexity(password).isValid(), password);
            assertTrue(PasswordComplexity.testComplexity(PasswordUtil.generateApiPassword()).isValid());
        }
        assertEquals(12, PasswordUtil.generatePassword(12).length());
        // A requested length of 5 is refused, while 12 is accepted.
        assertThrows(IllegalArgumentException.class, () -> PasswordUtil.generatePassword(5));
    }

    private static void assertFails(String password, FailureType... expected) {
        PasswordComplexityTestResult result = PasswordComplexity.testComplexity(password);
        assertFalse(result.isValid(), password);
        // EnumSet.of needs a first element and then the rest, so expected[0] is passed twice.
        // Because this is a set, the duplicate has no effect. Callers must pass at least one
        // failure type.
        assertEquals(EnumSet.of(expected[0], expected), result.getFailureType(), password);
    }

    @Test
    void weakPasswordsFailWithTheirReasons() {
        PasswordComplexityTestResult strong = PasswordComplexity.testComplexity("Zebra7Quilt");
        assertTrue(strong.isValid());
        // A valid password reports the single type NONE, not an empty set.
        assertEquals(EnumSet.of(FailureType.NONE), strong.getFailureType());

        assertFails("Zeb7Qu", FailureType.PASSWORD_LENGTH);
        assertFails("zebra7quilt", FailureType.UPPERCASE_REQUIRED);
        assertFails("ZEBRA7QUILT", FailureType.LOWERCASE_REQUIRED);
        assertFails("ZebraQuilt", FailureType.DIGIT_REQUIRED);
        assertFails("Zebra777Quilt", FailureType.REPEATING_CHARS);
        assertFails("MyPassWord9", FailureType.DICIONTARY_WORD);
        assertFails("Zebra7 Quilt", FailureType.WHITESPACE);
        // "aaa" fails four rules at once, which shows that failures are collected rather than
        // stopping at the first one. It has lowercase letters, so LOWERCASE_REQUIRED is absent.
        assertFails("aaa", FailureType.PASSWORD_LENGTH, FailureType.UPPERCASE_REQUIRED, FailureType.DIGIT_REQUIRED,
            FailureType.REPEATING_CHARS);
        assertFalse(PasswordComplexity.testComplexity(null).isValid());
    }
}
