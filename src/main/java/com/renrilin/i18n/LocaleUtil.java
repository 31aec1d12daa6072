package com.renrilin.i18n;

import com.renrilin.utils.LangUtils;

import java.util.Locale;

public class LocaleUtil {

    /**
     * Get a {@link Locale} object based on a configured locale object (en_US, etc).
     * 
     * @param confLocale
     *            the configured locale
     * @return the {@link Locale} object
     * @throws IllegalArgumentException
     *             if the configuration string is empty
     */
    public static Locale getLocale(String confLocale) {
        if (!LangUtils.hasValue(confLocale)) {
            throw new IllegalArgumentException("Cannot get a Locale object from nothing.");
        }

        // The language is always the first two characters. The character at index 2 is skipped
        // whatever it is, so "en_US" and "en-US" parse alike.
        String lang = confLocale.substring(0, 2);
        String country;
        String variant;

        if (confLocale.length() >= 5) {
            country = confLocale.substring(3, 5);
            // A length of exactly 6, such as "en_US_", gives no variant. Anything after index 5
            // becomes the variant: "ja_JP_JP" gives variant "JP".
            if (confLocale.length() > 6) {
                variant = confLocale.substring(6);
                return new Locale(lang, country, variant);
            } else {
                return new Locale(lang, country);
            }
        } else {
            // case of just language ("it", for example)
            return new Locale(lang);
        }

    }

    /**
     * Returns null instead of throwing when there is no value.
     */
    public static Locale getLocaleOrNull(String locale) {
        if (LangUtils.hasValue(locale)) {
            return getLocale(locale);
        } else {
            return null;
        }
    }

    /**
     * For comparing Locales. Only the common prefix of both string forms is compared, so a locale equals any more
     * specific locale that starts with it.
     * 
     * @param c1
     * @param c2
     * @param nullsHigh
     *            whether a null locale sorts after a non-null one
     * @return Result of comparison, as defined by String.compareTo
     */
    public static int compare(Locale c1, Locale c2, boolean nullsHigh) {
        if (c1 == null) {
            return c2 == null ? 0 : nullsHigh ? 1 : -1;
        }
        if (c2 == null) {
            return nullsHigh ? -1 : 1;
        }
        // So they can be compared - different lengths of string are significant, but we just don't mind comparing like for
        // like.
        boolean c1Longer = c1.toString().length() > c2.toString().length();
        // Both strings are cut to the shorter length. So "en" equals "en_US" and "en_GB", while
        // "en_US" against "en_GB" compares "US" with "GB". Strings of equal length are compared
        // whole.
        String c1Short = c1Longer ? c1.toString().substring(0, c2.toString().length()) : c1.toString();
        String c2Short = !c1Longer ? c2.toString().substring(0, c1.toString().length()) : c2.toString();
        return c1Short.compareTo(c2Short);
    }

    /**
     * Two nulls are equal, and null never equals a non-null locale. Because of the prefix rule
     * this is not transitive: "en" equals both "en_US" and "en_GB", which differ from each other.
     */
    public static boolean equals(Locale c1, Locale c2) {
        return compare(c1, c2, true) == 0;
    }
}
