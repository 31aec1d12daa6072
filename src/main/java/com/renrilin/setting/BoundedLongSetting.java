/*
 * Long-valued setting whose default and every parsed value must lie within an inclusive min..max
 * range. Any value outside that range raises IllegalArgumentException.
 */
package com.renrilin.setting;

import java.util.StringJoiner;

/**
 * Basic BoundedLongSetting with a specified defaultValue
 */
public class BoundedLongSetting extends SettingDefinition<Long> {

    private final long minValidValue;
    private final long maxValidValue;

    public BoundedLongSetting(String name, final long defaultValue, final long minValidValue, final long maxValidValue) {
        super(name, () -> defaultValue);
        // Equal bounds are rejected too, so the range always spans at least two values.
        if (minValidValue >= maxValidValue) {
            throw new IllegalArgumentException("minValidValue must be less than maxValidValue");
        }
        // Runs before the fields are assigned, which is why the bounds are passed in as arguments
        // rather than read from the fields.
        validateInBounds(defaultValue, minValidValue, maxValidValue);

        this.minValidValue = minValidValue;
        this.maxValidValue = maxValidValue;
    }

    @Override
    protected Long parseValue(final String value) {
        // Non-numeric text throws NumberFormatException before the range check. For example, with
        // bounds 1..100 the text "150" parses but then fails with "Value 150 cannot be outside
        // range 1 .. 100".
        final long parsedLong = Long.parseLong(value);
        validateInBounds(parsedLong, minValidValue, maxValidValue);
        return parsedLong;
    }

    private void validateInBounds(final long value, final long min, final long max) {
        if (value < min || value > max) {
            StringJoiner sj = new StringJoiner(" ");
            sj.add("Value").add(String.valueOf(value)).add("cannot be outside range").add(String.valueOf(min))
                    .add("..").add(String.valueOf(max));
            throw new IllegalArgumentException(sj.toString());
        }

    }
}
