/*
 * Jackson serializer for one custom type, the mirror of CustomTypeDeserializer: it converts the
 * Java object to its serialized type and writes that through the registered writer.
 */
package com.renrilin.rest.customtype;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.function.Function;

class CustomTypeSerializer<T, S> extends StdSerializer<T> {

    private static final long serialVersionUID = 1L;

    private final CustomTypeInfo<T, S> customTypeInfo;

    public CustomTypeSerializer(CustomTypeInfo<T, S> customTypeInfo) {
        super(customTypeInfo.getDeserializedType());
        this.customTypeInfo = customTypeInfo;
    }

    @Override
    public void serialize(T entity, JsonGenerator generator, SerializerProvider provider) throws IOException {
        Function<T, S> serializer = customTypeInfo.getSerializer();
        // For String the writer is writeString, so an object converted to "abc" is written as the
        // JSON string "abc".
        SerializedTypeRegistry.Writer<S> writer = SerializedTypeRegistry.getWriter(customTypeInfo.getSerializedType());

        write(entity, generator, serializer, writer);
    }

    /**
     * The generic helper keeps the function's S tied to the writer's S.
     */
    private static <T, S> void write(T entity, JsonGenerator generator,
                                     Function<T, S> serializer, SerializedTypeRegistry.Writer<S> writer) throws IOException {
        writer.write(generator, serializer.apply(entity));
    }

}
