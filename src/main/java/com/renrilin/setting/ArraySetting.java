package com.renrilin.setting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The basic base class which settings can subclass to provide a definition which has a single typed array value.
 *
 */
public abstract class ArraySetting<Y> extends SettingDefinition<List<Y>> {

    protected ArraySetting(String name) {
        super(name);
    }

    protected ArraySetting(String name, List<Y> defaultValue) {
        // The supplier returns this same list instance on every call.
        super(name, () -> defaultValue);
    }

    /**
     * Uses Gson to convert the string value from the database to a java.lang.List.
     */
    @Override
    protected List<Y> parseValue(String value) {
        List<Y> arraySetting = new ArrayList<>();
        // A null value throws NullPointerException here, outside the try. An empty value yields an
        // empty list instead of a parse error.
        if (value.isEmpty()) {
            return arraySetting;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonElement jsonArray = parser.parse(value);
            // Any non-array JSON, such as a single object, throws here and is reported by the
            // catch below.
            JsonArray elements = jsonArray.getAsJsonArray();
            for (JsonElement element : elements) {
                arraySetting.add(convertItem(element));
            }
            return arraySetting;
        } catch (Exception e) {
            throw new SettingsValidationException("Could not parse ArraySetting {} with value {}", getName(), value);
        }
    }

    /**
     * Abstract method used to perform the conversions of a JSON element to the known type <Y>
     */
    abstract protected Y convertItem(JsonElement e);

}
