/*
 * Checks how setting definitions turn a stored string into a typed value: booleans, ints, longs,
 * bounded longs, enums, delimited lists and JSON arrays. A null string falls back to the
 * definition's default, and an empty string gives an empty list for an array. Two small subclasses
 * use the extension points: ListSetting splits on a delimiter and converts each item, and
 * ArraySetting converts each JSON element. Unparseable or out-of-range values raise
 * SettingsValidationException with the original cause, and a bounded setting whose default breaks
 * its own bounds fails when constructed.
 */
package com.renrilin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SettingDefinitionTest {

    static class IntListSetting extends ListSetting<Integer> {
        IntListSetting() {
            // Key "ports", comma delimiter, default [80].
            super("ports", ",", List.of(80));
        }

        @Override
        protected Integer convertItem(String s) {
            return Integer.valueOf(s);
        }
    }

    static class NameArraySetting extends ArraySetting<String> {
        NameArraySetting() {
            super("names");
        }

        @Override
        protected String convertItem(JsonElement e) {
            return e.getAsString();
        }
    }

    @Test
    void storedStringsBecomeTypedValuesOrDefaults() {
        assertTrue(new BooleanSetting("b", false).getValue("true"));
        // "no" reads as false despite the true default; the default is used only when the value is
        // null.
        assertFalse(new BooleanSetting("b", true).getValue("no"));
        assertTrue(new BooleanSetting("b", true).getValue(null));
        assertEquals(42, new IntSetting("i", 7).getValue("42"));
        assertEquals(7, new IntSetting("i", 7).getValue(null));
        assertEquals(5_000_000_000L, new LongSetting("l").getValue("5000000000"));
        // A LongSetting with no default gives null for a missing value.
        assertNull(new LongSetting("l").getValue(null));
        // The upper bound is inclusive, so 10 is accepted in 1..10, while 11 and 0 are refused
        // below.
        assertEquals(10L, new BoundedLongSetting("bl", 5, 1, 10).getValue("10"));
        assertEquals(5L, new BoundedLongSetting("bl", 5, 1, 10).getValue(null));
        assertEquals(TimeUnit.SECONDS, new EnumSetting<>("e", TimeUnit.DAYS).getValue("SECONDS"));
        // Items are trimmed and empty ones skipped, so " 1, 2,,3" gives [1, 2, 3].
        assertEquals(List.of(1, 2, 3), new IntListSetting().getValue(" 1, 2,,3"));
        assertEquals(List.of(80), new IntListSetting().getValue(null));
        assertEquals(List.of("a", "b"), new NameArraySetting().getValue("[\"a\", \"b\"]"));
        assertEquals(List.of(), new NameArraySetting().getValue(""));
    }

    @Test
    void badValuesAreRefused() {
        SettingsValidationException e = assertThrows(SettingsValidationException.class, () -> new IntSetting("max").getValue("ten"));
        // The message names the setting key and the raw value, and the parse error becomes the
        // cause.
        assertEquals("Setting max has invalid value ten", e.getMessage());
        assertInstanceOf(NumberFormatException.class, e.getCause());
        e = assertThrows(SettingsValidationException.class, () -> new BoundedLongSetting("bl", 5, 1, 10).getValue("11"));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        assertThrows(SettingsValidationException.class, () -> new BoundedLongSetting("bl", 5, 1, 10).getValue("0"));
        // Built from the enum class with no default; a name that is not a constant is refused.
        assertThrows(SettingsValidationException.class, () -> new EnumSetting<>("e", TimeUnit.class).getValue("WEEKS"));
        assertThrows(SettingsValidationException.class, () -> new IntListSetting().getValue("1,x"));
        e = assertThrows(SettingsValidationException.class, () -> new NameArraySetting().getValue("{\"a\":1}"));
        // ArraySetting uses its own message when the text is valid JSON but not an array.
        assertEquals("Could not parse ArraySetting names with value {\"a\":1}", e.getMessage());
        // a definition whose default is out of its own bounds is refused when made
        assertThrows(IllegalArgumentException.class, () -> new BoundedLongSetting("bl", 20, 1, 10));
        // Even a default equal to both bounds is refused when min equals max.
        assertThrows(IllegalArgumentException.class, () -> new BoundedLongSetting("bl", 1, 1, 1));
    }
}
