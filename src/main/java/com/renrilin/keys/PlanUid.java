/*
 * PlanUid is a typed plan identifier on top of AbstractGuid, with long, String and null-tolerant
 * factories. On deserialization, a positive value in its own legacy guid field is copied into
 * AbstractGuid's private guid field through reflection.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Optional;

import javax.annotation.Nonnull;

public class PlanUid extends AbstractGuid<PlanUid> {
    private static final long serialVersionUID = 7488523898667054650L;

    /** @deprecated we keep guid for backwards compatibility but don't write it to disk */
    @Deprecated
    private long guid;

    @Nonnull
    public static PlanUid of(long planUid) {
        return new PlanUid(planUid);
    }

    /**
     * A null input gives an empty Optional, and any other value is unboxed into of.
     */
    public static Optional<PlanUid> ofNullable(Long planUid) {
        if (planUid == null) {
            return Optional.empty();
        }

        return Optional.of(PlanUid.of(planUid));
    }

    private PlanUid(long planUid) {
        super(planUid);
    }

    public PlanUid(String planUidStr) {
        super(planUidStr);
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
