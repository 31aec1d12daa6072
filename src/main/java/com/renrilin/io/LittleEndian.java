package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * Helper class for extracting primitive data in little-endian order
 *
 */
public class LittleEndian {
    /**
     * get a little endian short value
     */
    public static short getShort(final ByteBuffer buf) {
        // Masking with 0xff stops sign extension; bytes 0x34 then 0x12 give 0x1234.
        int b0 = buf.get() & 0xff;
        int b1 = buf.get() & 0xff;
        return (short) ((b1 << 8) | (b0 << 0));
    }

    /**
     * get a little endian char value
     */
    public static char getChar(final ByteBuffer buf) {
        int b0 = buf.get() & 0xff;
        int b1 = buf.get() & 0xff;
        return (char) ((b1 << 8) | (b0 << 0));
    }

    /**
     * get a little endian int value
     */
    public static int getInt(final ByteBuffer buf) {
        int accum = 0;
        for (int shiftBy = 0; shiftBy < 32; shiftBy += 8) {
            accum |= (buf.get() & 0xff) << shiftBy;
        }
        return accum;
    }

    /**
     * get a little endian long value
     */
    public static long getLong(final ByteBuffer buf) {
        long accum = 0;
        for (int shiftBy = 0; shiftBy < 64; shiftBy += 8) {
            // The cast to long must come before the shift, because an int shift by 32 or more
            // wraps its distance modulo 32.
            accum |= ((long) (buf.get() & 0xff)) << shiftBy;
        }
        return accum;
    }
}
