package com.renrilin.setting;

import java.util.function.Supplier;

/**
 * The definition of a typed setting: its name, its default, and how its stored string becomes its value.
 *
 * @param <T> the type of the value
 */
public abstract class SettingDefinition<T> {

    private final String name;
    private final Supplier<T> defaultValue;

    protected SettingDefinition(String name) {
        // With no default, a missing value reads as null.
        this(name, () -> null);
    }

    protected SettingDefinition(String name, Supplier<T> defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /**
     * Turns the stored string of the setting into its value.
     *
     * @param storedValue the stored string, or null when the setting has none
     * @return the parsed value; the default (null when there is none) when nothing is stored
     * @throws SettingsValidationException when the stored string is not a valid value
     */
    public T getValue(String storedValue) {
        if (storedValue == null) {
            // The supplier runs on every read of a missing value. An empty string is not missing
            // and goes to parseValue.
            return defaultValue.get();
        }
        try {
            return parseValue(storedValue);
        } catch (SettingsValidationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new SettingsValidationException("Setting {} has invalid value {}", name, storedValue, e);
        }
    }

    /**
     * @param value the stored string, never null
     * @return the typed value
     */
    protected abstract T parseValue(String value);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
