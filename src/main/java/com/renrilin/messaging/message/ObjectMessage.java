/*
 * The payload travels as compressed bytes: toBytes compresses the object with CompressUtility and
 * fromBytes restores it through CompressUtilityWhitelist. A null object is written as an empty
 * array, and a failure in either direction is thrown as RuntimeException.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.utils.ByteArray;
import com.google.common.annotations.VisibleForTesting;

/**
 * Sends an object of any type, compressed, as its payload. Subclasses provide the remote ID.
 */
public abstract class ObjectMessage extends Message {

    private static final long serialVersionUID = -7878053748869278142L;
    @VisibleForTesting
    protected Object object;

    public ObjectMessage() {
        super();
    }

    public ObjectMessage(Object object) {
        super();
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    protected void setObject(Object object) {
        this.object = object;
    }

    @Override
    public byte[] toBytes() {
        try {
            return (object != null) ? CompressUtility.compressObject(object) : ByteArray.EMPTY_ARRAY;
        } catch (Exception e) {
            throw new RuntimeException("Problem compressing payload object - this.object=" + this.object, e);
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Null or empty input leaves the current object as it is instead of clearing it to null.
        if (bytes != null && bytes.length > 0) {

            try {
                this.object = CompressUtilityWhitelist.uncompressObject(bytes);
            } catch (Exception e) {
                throw new RuntimeException("Problem uncompressing payload object!", e);
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(this.object);
        buffer.append(" ]");
        return buffer.toString();
    }
}
