/*
 * Restricts deserialization to classes whose names pass a fixed check. ObjectInputStream calls
 * resolveClass for each class descriptor it reads; this override consults isOk first and aborts
 * the read with InvalidClassException when the name fails.
 */
package com.renrilin.io;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.List;

/**
 * Prevents deserializaton attacks by only resolving whitelisted classes.
 * 
 * 
 */
public class C42WhitelistObjectInputStream extends ObjectInputStream {
    private static final String WHITELIST_ARRAY = "[";
    private static final String WHITELIST_PACKAGES_1 = "com.renrilin";
    private static final String WHITELIST_PACKAGES_2 = "com.backup42";
    private static final String WHITELIST_PACKAGES_3 = "java.lang";
    private static final String WHITELIST_PACKAGES_4 = "java.util";
    private static final String WHITELIST_PACKAGES_5 = "com.google.common";
    private static final String WHITELIST_PACKAGES_6 = "com.google.inject.internal";
    private static final String WHITELIST_CLASSES_1 = "java.io.File";
    private static final String WHITELIST_CLASSES_2 = "sun.util.calendar.ZoneInfo";

    public C42WhitelistObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Declared final so a subclass cannot replace the check, and the name test runs before
     * super.resolveClass so a rejected class is never loaded.
     */
    @Override
    protected final Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!isOk(desc.getName())) {
            throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
        }
        return super.resolveClass(desc);
    }

    /**
     * Package entries match by prefix, so subpackages such as java.util.concurrent pass, while the
     * two single classes must match exactly; array names begin with "[", e.g.
     * "[Ljava.lang.String;", so every array descriptor passes.
     */
    private boolean isOk(String name) {
        return name.startsWith(WHITELIST_ARRAY) ||
                name.startsWith(WHITELIST_PACKAGES_1) ||
                name.startsWith(WHITELIST_PACKAGES_2) ||
                name.startsWith(WHITELIST_PACKAGES_3) ||
                name.startsWith(WHITELIST_PACKAGES_4) ||
                name.startsWith(WHITELIST_PACKAGES_5) ||
                name.startsWith(WHITELIST_PACKAGES_6) ||
                name.equals(WHITELIST_CLASSES_1) ||
                name.equals(WHITELIST_CLASSES_2);
    }

    /**
     * Returns the same nine strings isOk tests, in the same order, so tests can inspect the rules
     * without reading private fields.
     */
    @VisibleForTesting
    public static List<String> getWhitelist() {
        return ImmutableList.of(WHITELIST_ARRAY,
                WHITELIST_PACKAGES_1,
                WHITELIST_PACKAGES_2,
                WHITELIST_PACKAGES_3,
                WHITELIST_PACKAGES_4,
                WHITELIST_PACKAGES_5,
                WHITELIST_PACKAGES_6,
                WHITELIST_CLASSES_1,
                WHITELIST_CLASSES_2);
    }

}
