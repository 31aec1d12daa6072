package com.renrilin.setting;

import com.renrilin.utils.properties.BooleanProperty;

/**
 * The basic base class which settings can subclass to provide a definition which has a single typed boolean value.
 */
public class BooleanSetting extends SettingDefinition<Boolean> {

    public BooleanSetting(String name) {

        super(name);
    }

    public BooleanSetting(String name, final boolean defaultValue) {
        super(name, () -> defaultValue);
    }

    public BooleanSetting(String name, final BooleanProperty defaultProperty) {
        // The property is read each time the supplier runs, not here.
        super(name, () -> defaultProperty.getValue());
    }

    @Override
    protected Boolean parseValue(String value) {
        // Only a case-insensitive "true" gives true. Anything else, including "yes", "1" or empty,
        // gives false and never throws.
        return Boolean.parseBoolean(value);
    }

}
