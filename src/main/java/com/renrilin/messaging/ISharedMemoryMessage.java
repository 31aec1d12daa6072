package com.renrilin.messaging;

import com.renrilin.nio.SharedMemoryBuffer;

import java.nio.ByteBuffer;

/**
 * These messages are those traversing the site through shared memory.
 *
 */
public interface ISharedMemoryMessage {

    /**
     * This interface does not extend Serializable, so the constant has no effect on how
     * implementers are serialized. It is only a public static final field.
     */
    long serialVersionUID = 6088561577153208255L;

    /**
     * Reads the byte buffer into the message object.
     * @param inBuffer
     *            the input byte buffer
     */
    void fromBytes(ByteBuffer inBuffer);

    /**
     * Actually sets the buffer for message instances.
     */
    void prepare();

    /**
     * @return the messages buffer.
     */
    SharedMemoryBuffer getSharedMemoryBuffer();

}
