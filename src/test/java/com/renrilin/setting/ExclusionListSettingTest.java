/*
 * Parses ExclusionListSetting values, which are JSON arrays of rules, and checks isExcluded for
 * given paths and OSes. Each rule pairs one exclusion (path prefix, substring, extension or regex)
 * with an OS restriction and applies only on that OS. Equality of lists ignores rule order and
 * repeated rules. A bad regex, an unknown OS or kind, a missing osRestriction and non-JSON text
 * are all refused with SettingsValidationException.
 */
package com.renrilin.setting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.io.exclusions.v2.ExclusionList;
import com.renrilin.utils.Os;

import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class ExclusionListSettingTest {

    /**
     * One setting definition serves every test and is used only to parse strings.
     */
    private static final ExclusionListSetting SETTING = new ExclusionListSetting("exclusions");

    /**
     * Builds one rule as JSON text; the value is inserted raw, so backslashes must already be
     * escaped for JSON.
     */
    private static String rule(String kind, String value, String os) {
        return "{\"exclusion\":{\"" + kind + "\":\"" + value + "\"},\"osRestriction\":\"" + os + "\"}";
    }

    private static ExclusionList parse(String... rules) {
        // Joins the rules into the JSON array that getValue parses.
        return SETTING.getValue("[" + String.join(",", rules) + "]");
    }

    @Test
    void excludesByPrefixSubstringExtensionAndRegexPerOs() {
        // The Java literal "\\\\.exe$" becomes the JSON string "\\.exe$", which decodes to the
        // regex \.exe$.
        ExclusionList list = parse(rule("pathStartsWith", "/private/var/db", "osMac"),
                rule("pathContains", "/cache/", "osAny"),
                rule("extension", "tmp", "osAny"),
                rule("regex", "\\\\.exe$", "osWindows"));

        // The prefix rule is for Mac only, so the same path on Linux is kept.
        assertTrue(list.isExcluded("/private/var/db/x", Os.Macintosh));
        assertFalse(list.isExcluded("/private/var/db/x", Os.Linux));
        assertTrue(list.isExcluded("/home/u/cache/a.txt", Os.Linux));
        // pathContains also matches a Windows drive path, because it is written with forward
        // slashes.
        assertTrue(list.isExcluded("C:/Users/u/cache/a.txt", Os.Windows));
        // Extension matching is expected to ignore case (.TMP) and to look only at the last
        // extension, so tmp.txt is kept.
        assertTrue(list.isExcluded("/home/u/b.TMP", Os.Macintosh));
        assertFalse(list.isExcluded("/home/u/tmp.txt", Os.Macintosh));
        assertTrue(list.isExcluded("C:/setup.exe", Os.Windows));
        // The regex rule is restricted to Windows, so the same name on Linux is kept.
        assertFalse(list.isExcluded("/opt/setup.exe", Os.Linux));
        assertFalse(list.isExcluded("/home/u/doc.txt", Os.Windows));
    }

    @Test
    void rulesSharingAValueAreAllKept() {
        // The same value /tmp appears under different kinds and OSes, and the Mac substring rule
        // must not be lost to the Mac prefix rule.
        ExclusionList list = parse(rule("pathStartsWith", "/tmp", "osMac"), rule("pathContains", "/tmp", "osMac"),
                rule("pathStartsWith", "/tmp", "osLinux"), rule("pathStartsWith", "/tmp", "osLinux"));
        assertTrue(list.isExcluded("/var/tmp/a", Os.Macintosh));
        assertTrue(list.isExcluded("/tmp/a", Os.Linux));
        // Only prefix rules apply on Linux, so /var/tmp/a is kept.
        assertFalse(list.isExcluded("/var/tmp/a", Os.Linux));
        // The reordered list without the repeated Linux rule compares equal.
        assertTrue(list.equals(parse(rule("pathContains", "/tmp", "osMac"), rule("pathStartsWith", "/tmp", "osLinux"),
                rule("pathStartsWith", "/tmp", "osMac"))));
    }

    @Test
    void badJsonIsRefused() {
        // The PatternSyntaxException raised when compiling the regex is kept as the cause.
        SettingsValidationException e = assertThrows(SettingsValidationException.class, () -> parse(rule("regex", "[a-", "osAny")));
        assertInstanceOf(PatternSyntaxException.class, e.getCause());
        assertThrows(SettingsValidationException.class, () -> parse(rule("pathContains", "/x", "osBeOS")));
        assertThrows(SettingsValidationException.class, () -> parse(rule("glob", "*.x", "osAny")));
        // A rule without osRestriction is refused.
        assertThrows(SettingsValidationException.class, () -> parse("{\"exclusion\":{\"pathContains\":\"/x\"}}"));
        assertThrows(SettingsValidationException.class, () -> SETTING.getValue("not json"));
    }
}
