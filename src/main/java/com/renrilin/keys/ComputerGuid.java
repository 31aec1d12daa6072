/*
 * ComputerGuid is a typed computer identifier on top of AbstractGuid, with long, String and
 * null-tolerant factories. On deserialization, a positive value in its own legacy guid field is
 * copied into AbstractGuid's private guid field through reflection.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Optional;

import javax.annotation.Nonnull;

public class ComputerGuid extends AbstractGuid<ComputerGuid> {
    private static final long serialVersionUID = 7505747096854332749L;

    /** @deprecated we keep guid for backwards compatibility but don't write it to disk */
    @Deprecated
    private long guid;

    @Nonnull
    public static ComputerGuid of(long computerGuid) {
        return new ComputerGuid(computerGuid);
    }

    /**
     * fromString does the same as the public String constructor.
     */
    public static ComputerGuid fromString(String computerGuid) {
        return new ComputerGuid(computerGuid);
    }

    /**
     * A null input gives an empty Optional, and any other value is unboxed into of.
     */
    public static Optional<ComputerGuid> ofNullable(Long computerGuid) {
        if (computerGuid == null) {
            return Optional.empty();
        }

        return Optional.of(ComputerGuid.of(computerGuid));
    }

    private ComputerGuid(long computerGuid) {
        super(computerGuid);
    }

    public ComputerGuid(String computerGuidStr) {
        super(computerGuidStr);
    }

    /**
     * Default fields are read first, then a positive legacy value overwrites the superclass guid.
     * Zero or a negative value leaves it unchanged.
     */
    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        if (guid > 0) {
            try {
                Class<?> type = AbstractGuid.class;
                Field guidField = type.getDeclaredField("guid");
                guidField.setAccessible(true);
                guidField.set(this, guid);
                guidField.setAccessible(false);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Any reflection failure becomes an IOException, which aborts deserialization.
                throw new IOException(e);
            }
        }
    }
}
