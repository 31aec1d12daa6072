/*
 * Base for messages encoded with the Serializer helper: toBytes serializes the whole message, and
 * fromBytes decodes the bytes through SerializerWhitelist and passes the result to the subclass's
 * fromObject, which copies fields from it. Both methods are final and wrap every failure in
 * DebugRuntimeException.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.io.SerializerWhitelist;

public abstract class SerializerMessage extends Message {
    private static final long serialVersionUID = -8753188043101372252L;

    public SerializerMessage() {
        super();
    }

    @Override
    public final byte[] toBytes() {
        try {
            return Serializer.serialize(this);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + getClass().getSimpleName() + ", "
                + e.getMessage(), e, this);
        }
    }

    @Override
    public final void fromBytes(byte[] bytes) {
        try {
            Object o = SerializerWhitelist.unserialize(bytes);
            // Unlike the request and response bases, no id is copied here; fromObject does all the
            // work.
            fromObject(o);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize " + getClass().getSimpleName() + ", "
                + e.getMessage(), e, this);
        }
    }

    public abstract void fromObject(Object o);

}
