/*
 * DestinationGuid is a typed destination identifier on top of AbstractGuid. Its readObject
 * migrates a positive value from the legacy destinationGuid field of older serialized forms into
 * AbstractGuid's private guid field through reflection.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Optional;

import javax.annotation.Nonnull;

public class DestinationGuid extends AbstractGuid<DestinationGuid> {

    private static final long serialVersionUID = 6897519212601660846L;

    /** @deprecated we keep destinationGuid for backwards compatibility but don't write it to disk */
    @Deprecated
    private long destinationGuid;

    @Nonnull
    public static DestinationGuid of(long destinationGuid) {
        return new DestinationGuid(destinationGuid);
    }

    public static Optional<DestinationGuid> ofNullable(Long destinationGuid) {
        // Optional.map applies of only when the input is non-null, so null gives an empty
        // Optional.
        return Optional.ofNullable(destinationGuid).map(DestinationGuid::of);
    }

    private DestinationGuid(long destinationGuid) {
        super(destinationGuid);
    }

    public DestinationGuid(String destinationGuidStr) {
        super(destinationGuidStr);
    }

    /**
     * The legacy field is known only after defaultReadObject. A positive value replaces the
     * superclass guid, and zero or a negative value is ignored.
     */
    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        if (destinationGuid > 0) {
            try {
                Class<?> type = AbstractGuid.class;
                Field guidField = type.getDeclaredField("guid");
                guidField.setAccessible(true);
                guidField.set(this, destinationGuid);
                guidField.setAccessible(false);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Reflection errors are wrapped so that deserialization fails with an IOException.
                throw new IOException(e);
            }
        }
    }
}
