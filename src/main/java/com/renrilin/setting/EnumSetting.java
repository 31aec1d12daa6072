/*
 * Enum-valued setting that parses its stored string by exact constant name. The enum class comes
 * from an explicit argument, from a default constant, or from an EnumProperty.
 */
package com.renrilin.setting;

import com.renrilin.utils.properties.EnumProperty;

import java.util.Objects;

/**
 *
 * Basic EnumSetting with a specified defaultValue
 *
 */
public class EnumSetting<E extends Enum<E>> extends SettingDefinition<E> {

    private final Class<E> enumCls;

    public EnumSetting(String name, final Class<E> enumCls) {
        super(name);
        this.enumCls = Objects.requireNonNull(enumCls);
    }

    public EnumSetting(String name, final E defaultValue) {
        super(name, () -> defaultValue);
        // getDeclaringClass rather than getClass, so a constant with its own body still yields the
        // enum type itself.
        this.enumCls = defaultValue.getDeclaringClass();
    }

    public EnumSetting(final String name, final EnumProperty<E> defaultProperty) {
        super(name, defaultProperty::getValue);
        this.enumCls = defaultProperty.getEnumType();
    }

    @Override
    protected E parseValue(final String value) {
        // Matching is case-sensitive, and an unknown name throws IllegalArgumentException.
        return Enum.valueOf(this.enumCls, value);
    }
}
