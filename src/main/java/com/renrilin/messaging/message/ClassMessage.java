/*
 * Sends a numeric type id together with a Java class, encoded as the text "id|className" in the
 * platform default charset. fromBytes splits that text on the bar, parses the id and looks the
 * class up by name, so the class must be loadable where the message is read.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.MessageSizeEstimator;

import java.util.StringTokenizer;

public class ClassMessage extends Message implements IPriorityMessage {
    private static final long serialVersionUID = -6887889616457138077L;
    public static final short REMOTE_ID = -32669;
    private static final String DELIM = "|";
    private long typeId;
    private Class<?> type;

    public ClassMessage() {

    }

    public ClassMessage(long remoteId, Class<?> type) {
        this.typeId = remoteId;
        this.type = type;
    }

    @Override
    public byte[] toBytes() {
        // The id is cast to short before concatenation, so values outside the short range wrap: a
        // typeId of 70000 is written as 4464.
        return ((short) this.typeId + DELIM + this.type.getName()).getBytes();
    }

    public Class<?> getType() {
        return this.type;
    }

    public long getTypeId() {
        return this.typeId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        String all = new String(bytes);
        StringTokenizer tok = new StringTokenizer(all, DELIM);
        // If a token is missing, NoSuchElementException is thrown; a non-numeric id throws
        // NumberFormatException.
        this.typeId = Long.parseLong(tok.nextToken());
        String className = tok.nextToken();

        try {
            // Any lookup failure, such as an unknown class name, leaves type null instead of
            // failing the message.
            type = Class.forName(className);
        } catch (Exception e) {
            type = null;
        }

    }

    @Override
    public long getRemoteId() {
        return REMOTE_ID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("typeId = ").append(this.typeId);
        buffer.append(", type = ").append(this.type);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public int getMessageSizeEstimate() {
        return 16 + MessageSizeEstimator.sizeOf(this.typeId) + MessageSizeEstimator.sizeOf(DELIM)
            + MessageSizeEstimator.sizeOf(this.type);
    }

}
