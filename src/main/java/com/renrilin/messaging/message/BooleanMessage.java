/*
 * Carries one boolean as a one-byte payload: toBytes writes it through the Byte helper and
 * fromBytes reads it back, so subclasses add only their message identity.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageSizeEstimator;

public abstract class BooleanMessage extends Message {

    private static final long serialVersionUID = -8750635948816255707L;

    private boolean value;

    public BooleanMessage() {
        super();
    }

    public BooleanMessage(boolean value) {
        super();
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }

    public byte[] toBytes() {
        return new byte[] { com.renrilin.io.Byte.fromBoolean(this.value) };
    }

    /**
     * Needs at least one byte: an empty array throws ArrayIndexOutOfBoundsException, and any later
     * bytes are ignored.
     */
    public void fromBytes(byte[] bytes) {
        this.value = com.renrilin.io.Byte.toBoolean(bytes[0]);
    }

    @Override
    public int getMessageSizeEstimate() {
        return 16 + MessageSizeEstimator.sizeOf(this.value);
    }

}
