/*
 * Maps each supported serialized type to the Jackson reader and writer that move it between JSON
 * and Java. Entries are added only in the static initializer, which registers String alone, so the
 * map is read-only afterwards. Custom types are checked against it when they register, and they
 * look up their reader or writer on every conversion.
 */
package com.renrilin.rest.customtype;

import com.renrilin.exception.DebugRuntimeException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class SerializedTypeRegistry {

    private static final Map<Class<?>, ReaderWriter<?>> registeredSerializedTypes = new HashMap<>();

    static {
        // A String is read as the current token's text and written as a JSON string.
        register(String.class, JsonParser::getText, (generator, serialized) -> generator.writeString(serialized));
    }

    private SerializedTypeRegistry() {
    }

    private static <S> void register(Class<S> clazz, Reader<S> reader, Writer<S> writer) {
        registeredSerializedTypes.put(clazz, new ReaderWriter<>(reader, writer));
    }

    public static <S> boolean isRegistered(Class<S> clazz) {
        return registeredSerializedTypes.containsKey(clazz);
    }

    /**
     * Unregistered types throw DebugRuntimeException. The unchecked cast holds because register
     * stores a ReaderWriter<S> under Class<S>.
     */
    public static <S> Reader<S> getReader(Class<S> clazz) {
        if (!isRegistered(clazz)) {
            throw new DebugRuntimeException("No serialized type registered for {}!", clazz);
        }

        return ((ReaderWriter<S>) registeredSerializedTypes.get(clazz)).getReader();
    }

    public static <S> Writer<S> getWriter(Class<S> clazz) {
        if (!isRegistered(clazz)) {
            throw new DebugRuntimeException("No serialized type registered for {}!", clazz);
        }

        return ((ReaderWriter<S>) registeredSerializedTypes.get(clazz)).getWriter();
    }

    public static Set<Class<?>> getAllRegisteredSerializedTypes() {
        return ImmutableSet.copyOf(registeredSerializedTypes.keySet());
    }

    /**
     * Pairs one reader with one writer, both non-null.
     */
    private static class ReaderWriter<S> {

        private final Reader<S> reader;
        private final Writer<S> writer;

        public ReaderWriter(Reader<S> reader, Writer<S> writer) {
            this.reader = Objects.requireNonNull(reader);
            this.writer = Objects.requireNonNull(writer);
        }

        public Reader<S> getReader() {
            return reader;
        }

        public Writer<S> getWriter() {
            return writer;
        }

    }

    /**
     * Readers and writers may throw IOException, which passes through the Jackson callbacks that
     * use them.
     */
    @FunctionalInterface
    public static interface Reader<S> {
        S read(JsonParser parser) throws IOException;
    }

    @FunctionalInterface
    public static interface Writer<S> {
        void write(JsonGenerator generator, S serialized) throws IOException;
    }

}
