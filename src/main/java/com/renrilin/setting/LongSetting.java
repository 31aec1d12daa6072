/*
 * Long-valued setting whose default comes from a LongProperty, a fixed value or nothing; stored
 * text is parsed with Long.parseLong.
 */
package com.renrilin.setting;

import com.renrilin.utils.properties.LongProperty;

public class LongSetting extends SettingDefinition<Long> {

    public LongSetting(final String name, final LongProperty defaultProperty) {
        // getValue is called on the property whenever the supplier is invoked, not once at
        // construction.
        super(name, defaultProperty::getValue);
    }

    public LongSetting(String name, final long defaultValue) {
        super(name, () -> defaultValue);
    }

    public LongSetting(String name) {
        super(name);
    }

    @Override
    protected Long parseValue(String value) {
        // Non-numeric or out-of-range text throws NumberFormatException.
        return Long.parseLong(value);
    }

}
