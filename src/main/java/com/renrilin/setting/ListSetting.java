/*
 * Base for settings stored as delimiter-separated text. parseValue splits the text on the
 * delimiter, drops empty pieces, trims each remaining piece and hands it to the subclass's
 * convertItem, collecting the results into an immutable list. The three constructors build the
 * same splitter and joiner and differ only in how the default value is supplied.
 */
package com.renrilin.setting;

import com.renrilin.utils.properties.ListProperty;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The basic base class which settings can subclass to provide a definition which has a typed list of value (split via a delimiter).
 *
 * Elements will be trimmed.
 *
 */
public abstract class ListSetting<Y> extends SettingDefinition<List<Y>> {

    protected final Splitter splitter;
    protected final Joiner joiner;

    protected ListSetting(final String name, final String delimiter) {
        super(name);
        // Empty pieces are dropped before trimming. With delimiter "," the text "a,,b" gives two
        // items, but in "a, ,b" the " " piece survives and reaches convertItem as an empty string.
        this.splitter = Splitter.on(delimiter).omitEmptyStrings();
        this.joiner = Joiner.on(delimiter);
    }

    protected ListSetting(final String name, final String delimiter, final List<Y> defaultValue) {
        super(name, () -> defaultValue);
        this.splitter = Splitter.on(delimiter).omitEmptyStrings();
        this.joiner = Joiner.on(delimiter);
    }

    protected ListSetting(final String name, final String delimiter, final ListProperty<Y> defaultProperty) {
        super(name, () -> defaultProperty.getValue());
        this.splitter = Splitter.on(delimiter).omitEmptyStrings();
        this.joiner = Joiner.on(delimiter);
    }

    @Override
    protected List<Y> parseValue(final String value) {
        final Iterable<String> items = this.splitter.split(value);
        // ImmutableList rejects null elements, so convertItem must not return null, and the built
        // list cannot be modified.
        ImmutableList.Builder<Y> listBuilder = ImmutableList.builder();
        for (String item : items) {
            listBuilder.add(convertItem(item.trim()));
        }
        return listBuilder.build();
    }

    abstract protected Y convertItem(final String s);

}
