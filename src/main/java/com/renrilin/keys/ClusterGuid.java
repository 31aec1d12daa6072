/*
 * ClusterGuid is a typed cluster identifier on top of AbstractGuid. Its custom readObject moves a
 * value kept in the legacy clusterGuid field of older serialized forms into AbstractGuid's private
 * guid field, so both old and new streams end up with the value in the superclass.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ClusterGuid extends AbstractGuid<ClusterGuid> {

    private static final long serialVersionUID = -1434668560812736815L;

    /** @deprecated we keep clusterGuid for backwards compatibility but don't write it to disk */
    @Deprecated
    private long clusterGuid;

    /**
     * Unlike the ofNullable factories of sibling types, this overload returns null for a null
     * input. A primitive long argument selects the overload below instead.
     */
    @Nullable
    public static ClusterGuid of(Long clusterGuid) {
        return clusterGuid != null ? new ClusterGuid(clusterGuid) : null;
    }

    @Nonnull
    public static ClusterGuid of(long clusterGuid) {
        return new ClusterGuid(clusterGuid);
    }

    private ClusterGuid(long clusterGuid) {
        super(clusterGuid);
    }

    public ClusterGuid(String clusterGuidStr) {
        super(clusterGuidStr);
    }

    /**
     * defaultReadObject fills this class's own fields first. Only a positive legacy value is
     * copied into the superclass field; zero or a negative value leaves the superclass value as
     * the stream restored it.
     */
    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        if (clusterGuid > 0) {
            try {
                Class<?> type = AbstractGuid.class;
                Field guidField = type.getDeclaredField("guid");
                guidField.setAccessible(true);
                guidField.set(this, clusterGuid);
                guidField.setAccessible(false);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Reflection failures are rethrown as IOException, so deserialization fails
                // instead of leaving a half-migrated object.
                throw new IOException(e);
            }
        }
    }
}
