/*
 * Jackson deserializer for one custom type: it reads the JSON value as the registered serialized
 * type, then applies the registered conversion to produce the Java object.
 */
package com.renrilin.rest.customtype;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.function.Function;

class CustomTypeDeserializer<T, S> extends StdDeserializer<T> {

    private static final long serialVersionUID = 1L;

    private final CustomTypeInfo<T, S> customTypeInfo;

    public CustomTypeDeserializer(CustomTypeInfo<T, S> customTypeInfo) {
        super(customTypeInfo.getDeserializedType());
        this.customTypeInfo = customTypeInfo;
    }

    @Override
    public T deserialize(JsonParser parser, DeserializationContext context) throws IOException,
            JsonProcessingException {
        Function<S, T> deserializer = customTypeInfo.getDeserializer();
        // The reader is looked up on every call. For String it is JsonParser.getText, so a JSON
        // string "abc" reaches the deserializer function as "abc".
        SerializedTypeRegistry.Reader<S> reader = SerializedTypeRegistry.getReader(customTypeInfo.getSerializedType());

        return read(parser, deserializer, reader);
    }

    /**
     * The generic helper keeps the reader's S tied to the function's S.
     */
    private static <T, S> T read(JsonParser parser, Function<S, T> deserializer, SerializedTypeRegistry.Reader<S> reader) throws IOException {
        return deserializer.apply(reader.read(parser));
    }

}
