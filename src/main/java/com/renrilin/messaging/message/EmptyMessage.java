/*
 * Base for messages with no payload: it always writes a shared zero-length array and ignores
 * whatever bytes it is given on read.
 */
package com.renrilin.messaging.message;

public abstract class EmptyMessage extends Message {

    private static final long serialVersionUID = 4329209950699339971L;

    private static final byte[] EMPTY = new byte[] {};

    public EmptyMessage() {
        super();

    }

    @Override
    public byte[] toBytes() {
        return EMPTY;
    }

    @Override
    public void fromBytes(byte[] bytes) {
    }
}
