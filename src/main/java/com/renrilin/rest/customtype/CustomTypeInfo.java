/*
 * Immutable record that pairs a Java type with its serialized type and the two conversion
 * functions between them; all four are required non-null.
 */
package com.renrilin.rest.customtype;

import java.util.Objects;
import java.util.function.Function;

public class CustomTypeInfo<T, S> {

    private final Class<T> deserializedType;
    private final Class<S> serializedType;
    private final Function<S, T> deserializer;
    private final Function<T, S> serializer;

    public CustomTypeInfo(Class<T> deserializedType, Class<S> serializedType, Function<S, T> deserializer,
                          Function<T, S> serializer) {
        this.deserializedType = Objects.requireNonNull(deserializedType);
        this.serializedType = Objects.requireNonNull(serializedType);
        this.deserializer = Objects.requireNonNull(deserializer);
        this.serializer = Objects.requireNonNull(serializer);
    }

    public Class<T> getDeserializedType() {
        return deserializedType;
    }

    public Class<S> getSerializedType() {
        return serializedType;
    }

    public Function<S, T> getDeserializer() {
        return deserializer;
    }

    public Function<T, S> getSerializer() {
        return serializer;
    }

    /**
     * Hashing and equality use only the deserialized type, so two infos for the same class with
     * different functions are equal. Hashing the class name stays consistent with the identity
     * check in equals, because one class object has one name.
     */
    @Override
    public int hashCode() {
        return deserializedType.getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomTypeInfo)) {
            return false;
        }

        CustomTypeInfo<?, ?> other = (CustomTypeInfo<?, ?>) obj;

        return deserializedType == other.deserializedType;
    }

}
