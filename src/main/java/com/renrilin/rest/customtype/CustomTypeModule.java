/*
 * Jackson module that registers a serializer and a deserializer for every custom type. init must
 * run first, because getCustomTypeInfos throws before initialization.
 */
package com.renrilin.rest.customtype;

import com.fasterxml.jackson.databind.module.SimpleModule;

public class CustomTypeModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public CustomTypeModule() {
        BaseCustomTypeRegistry.init();
        BaseCustomTypeRegistry.getCustomTypeInfos().forEach(this::add);
    }

    /**
     * Both directions are keyed on the Java type.
     */
    private <T, S> void add(CustomTypeInfo<T, S> customTypeInfo) {
        addSerializer(customTypeInfo.getDeserializedType(), new CustomTypeSerializer<>(customTypeInfo));
        addDeserializer(customTypeInfo.getDeserializedType(), new CustomTypeDeserializer<>(customTypeInfo));
    }

}
