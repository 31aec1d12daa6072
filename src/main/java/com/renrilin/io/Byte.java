package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.nio.ByteBuffer;

/**
 * Byte manipulation utility
 * 
 * 
 */
public class Byte {

    private static final Logger log = LoggerFactory.getLogger(Byte.class);

    public static enum Type {
        Binary,
        Decimal
    }

    @Deprecated
    public static interface Binary {
        /**
         * Powers of two written in hex: 0x400 is 1024 and 0x100000 is 2^20, up to
         * 0x1000000000000000, which is 2^60.
         */
        public static final int KILOBYTE = 0x00400;
        public static final int MEGABYTE = 0x100000;
        public static final long GIGABYTE = 0x40000000;
        public static final long TERABYTE = 0x10000000000L;
        public static final long PETABYTE = 0x4000000000000L;
        public static final long EXABYTE = 0x1000000000000000L;
    }

    public static interface Decimal {
        public static final int KILOBYTE = 1000;
        public static final int MEGABYTE = Decimal.KILOBYTE * Decimal.KILOBYTE;
        /**
         * The long casts keep the larger products in long arithmetic. EXABYTE is 10^18, below
         * Long.MAX_VALUE (about 9.22 * 10^18).
         */
        public static final long GIGABYTE = Decimal.MEGABYTE * (long) Decimal.KILOBYTE;
        public static final long TERABYTE = Decimal.GIGABYTE * Decimal.KILOBYTE;
        public static final long PETABYTE = Decimal.TERABYTE * (long) Decimal.KILOBYTE;
        public static final long EXABYTE = Decimal.PETABYTE * (long) Decimal.KILOBYTE;
    }

    public static String NA = "NA";

    /**
     * Max unsigned 3 byte int
     */
    private static final int MAX_REDUCED_INT = 0x00FFFFFF;

    /**
     * Bytes required to represent reduced int.
     */
    public static final int REDUCED_INT_SIZE = 3;

    /**
     * Used to determine compression ratio.
     * 
     * @param little
     * @param big
     * @return
     */
    public static double getCompressionRatio(double little, double big) {
        // Returns 0 when either size is zero or the smaller argument is actually larger, so growth
        // never shows as a negative ratio.
        if (little > big || big == 0 || little == 0) {
            return 0;
        }
        double tmp = MathUtils.getRatio(little, big);
        return (1.0 - tmp);
    }

    /**
     * Byte equivalent of boolean true.
     */
    public static final byte TRUE = 1;

    /**
     * Byte equivalent of boolean false.
     */
    public static final byte FALSE = 0;

    /**
     * 
     * @param value
     * @return
     */
    public static byte fromBoolean(boolean value) {
        return (value ? TRUE : FALSE);
    }

    /**
     * 
     * @param b
     * @return
     */
    public static boolean toBoolean(byte b) {
        // Only exactly 1 is true. Any other byte, such as 2 or -1, reads as false.
        return (b == TRUE ? true : false);
    }

    /**
     * Converts a 3 byte unsigned integer into bytes. Useful for representing buffer sizes.
     * 
     * @param value
     * @return
     */
    public static byte[] toReducedInt(int value) {
        // The valid range is 0 to 0xFFFFFF (16,777,215). Values outside it throw instead of being
        // silently truncated.
        if (value < 0 || value > MAX_REDUCED_INT) {
            throw new DebugRuntimeException("toReducedInt(): Invalid value=" + value);
        }

        byte[] reduced = new byte[REDUCED_INT_SIZE];

        // Little endian
        for (int i = 0; i < REDUCED_INT_SIZE; i++) {
            // Least significant byte first: 1234 (0x0004D2) becomes {0xD2, 0x04, 0x00}.
            reduced[i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
        return reduced;
    }

    /**
     * Converts a reduced uint to int
     * 
     * @param reduced
     * @return
     */
    public static int fromReducedInt(byte[] reduced) {
        // Reads only the first three bytes, little-endian, so the sum is at most 0xFFFFFF. A
        // shorter array throws ArrayIndexOutOfBoundsException; extra bytes are ignored.
        int value = 0;
        for (int i = 0; i < REDUCED_INT_SIZE; i++) {
            // & 0xFF converts from signed -> unsigned
            long b = (long) (reduced[i] & 0xFF);

            value += (b << (i * 8));
        }
        if (value < 0 || value > MAX_REDUCED_INT) {
            log.warn("fromReducedInt(): Invalid value=" + value);
        }
        return value;
    }

    /**
     * Converts a byte[8] into a long
     * 
     * @param bytes
     * @return
     */
    public static long toLong(byte[] bytes) {
        // ByteBuffer is big-endian by default, so the first byte is the most significant. Only the
        // first eight bytes are read, and fewer than eight throws BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        long value = buf.getLong();
        return value;
    }

    /**
     * Converts a long into a byte[8]
     * 
     * @param value
     * @return
     */
    public static byte[] fromLong(long value) {
        // Big-endian, matching toLong.
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.putLong(value);
        byte[] longBytes = buf.array();
        return longBytes;
    }

    /**
     * Fills a 3 byte uint into an int
     * 
     * @param buf
     * @return
     */
    public static int fromReducedInt(ByteBuffer buf) {
        byte[] tmp = new byte[REDUCED_INT_SIZE];
        // Advances the buffer's position by three bytes. Fewer than three remaining throws
        // BufferUnderflowException.
        buf.get(tmp);
        int result = fromReducedInt(tmp);
        return result;
    }

    /**
     * Test driver
     * 
     * @param args
     */
    public static void main(String[] args) {
        testReducedInt(0);
        testReducedInt(1234);
        testReducedInt((int) Math.pow(2, 23));
        testReducedInt(Short.MAX_VALUE);
    }

    /**
     * Test driver.
     * 
     * @param test
     */
    private static void testReducedInt(int test) {
        byte[] reducedInt = toReducedInt(test);
        int result = fromReducedInt(reducedInt);
        System.out.println(test + ": match=" + (test == result));
    }

}
