/*
 * Adapts a single shared Jackson ObjectMapper to the IRestSerializerDeserializer contract for
 * JSON. serialize writes any object to a JSON string. The four deserialize overloads read from a
 * String or a Reader into either a Class or a reflective Type. Jackson parse and mapping failures
 * are rewrapped as DeserializationException, while other I/O errors still propagate as
 * IOException.
 */
package com.renrilin.rest.jackson;

import com.renrilin.rest.IRestSerializerDeserializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

/**
 *
 * Jackson-dependent JSON {@link IRestSerializerDeserializer}
 *
 */
public class JsonSerializerDeserializer implements IRestSerializerDeserializer {
    /**
     * Obtained once when the class loads and shared by every instance and thread that uses this
     * serializer.
     */
    private static final ObjectMapper jsonMapper = JacksonUtil.getJsonMapper();

    @Override
    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON_TYPE;
    }

    @Override
    public <T> String serialize(final T object) throws IOException {
        return jsonMapper.writeValueAsString(object);
    }

    @Override
    public <T> T deserialize(final String data, final Class<T> clazz)
            throws DeserializationException, IOException {
        try {
            // JsonProcessingException is a subclass of IOException and is caught first, so
            // malformed JSON or a field mismatch surfaces as DeserializationException rather than
            // a plain IOException.
            return jsonMapper.readValue(data, clazz);
        } catch (JsonProcessingException e) {
            throw new DeserializationException("Unable to deserialize data: {}", data, e);
        }
    }

    @Override
    public <T> T deserialize(final String data, final Type typeOfT)
            throws DeserializationException, IOException {
        try {
            // A Type can express generics such as List<Foo> that a Class cannot; TypeFactory turns
            // it into a JavaType that Jackson can bind to.
            return jsonMapper.readValue(data, TypeFactory.defaultInstance().constructType(typeOfT));
        } catch (JsonProcessingException e) {
            throw new DeserializationException("Unable to deserialize data: {}", data, e);
        }
    }

    @Override
    public <T> T deserialize(final Reader data, final Class<T> clazz)
            throws DeserializationException, IOException {
        try {
            return jsonMapper.readValue(data, clazz);
        } catch (JsonProcessingException e) {
            throw new DeserializationException("Unable to deserialize data: {}", data, e);
        }
    }

    @Override
    public <T> T deserialize(final Reader data, final Type typeOfT)
            throws DeserializationException, IOException {
        try {
            return jsonMapper.readValue(data, TypeFactory.defaultInstance().constructType(typeOfT));
        } catch (JsonProcessingException e) {
            throw new DeserializationException("Unable to deserialize data: {}", data, e);
        }
    }

}
