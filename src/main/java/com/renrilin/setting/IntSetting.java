package com.renrilin.setting;

import com.renrilin.utils.properties.IntProperty;

/**
 * The basic base class which settings can subclass to provide a definition which has a single typed int value.
 */
public class IntSetting extends SettingDefinition<Integer> {

    public IntSetting(String name) {
        super(name);
    }

    public IntSetting(String name, final int defaultValue) {
        super(name, () -> defaultValue);
    }

    public IntSetting(String name, final IntProperty defaultProperty) {
        super(name, () -> defaultProperty.getValue());
    }

    @Override
    protected Integer parseValue(String value) {
        // Accepts only decimal digits with an optional sign. Whitespace, fractions or values
        // beyond int range throw NumberFormatException.
        return Integer.parseInt(value);
    }

}
