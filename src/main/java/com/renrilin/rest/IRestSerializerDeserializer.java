/*
 * Contract for converting objects to and from a string form for REST calls, tied to the media type
 * it handles. Deserialization reads from a String or a Reader into either a plain Class or a
 * generic Type, and reports bad input with DeserializationException.
 */
package com.renrilin.rest;

import com.renrilin.exception.DebugException;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

public interface IRestSerializerDeserializer {
    public MediaType getMediaType();

    public <T> String serialize(T obj) throws IOException;

    public <T> T deserialize(String str, Class<T> objType) throws DeserializationException, IOException;

    public <T> T deserialize(String str, Type objType) throws DeserializationException, IOException;

    public <T> T deserialize(Reader reader, Class<T> objType) throws DeserializationException, IOException;

    public <T> T deserialize(Reader reader, Type objType) throws DeserializationException, IOException;

    public static class DeserializationException extends DebugException {
        private static final long serialVersionUID = 1L;

        public DeserializationException(String message, Object... objects) {
            super(message, objects);
        }
    }
}
