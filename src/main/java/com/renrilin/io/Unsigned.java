/*
 * Static helpers for treating signed byte, short and int values as unsigned. The to-methods keep
 * only the low 8, 16 or 32 bits of a wider number, the from-methods widen them back without sign
 * extension, and the array variants use big-endian order.
 */
package com.renrilin.io;

import java.nio.ByteBuffer;

public class Unsigned {

    public static byte toUnsignedByte(short i) {
        // Keeps the low 8 bits: 200 becomes (byte) -56, and fromUnsignedByte turns -56 back into
        // 200.
        return (byte) (i & 0xff);
    }

    public static short fromUnsignedByte(byte b) {
        return (short) (0xff & b);
    }

    public static short fromUnsignedByte(byte[] buf, int offset) {
        return fromUnsignedByte(buf[offset]);
    }

    public static short toUnsignedShort(int i) {
        // The two masks together keep the low 16 bits, so 65535 becomes (short) -1; higher bits
        // are dropped.
        return (short) ((i & 0xff00) | (i & 0xff));
    }

    public static byte[] toUnsignedShortArray(int i) {
        short unsignedShort = toUnsignedShort(i);
        // ByteBuffer writes big-endian, so 258 gives {0x01, 0x02}, which fromUnsignedShort(buf, 0)
        // reads back as 258.
        return ByteBuffer.allocate(2).putShort(unsignedShort).array();
    }

    public static int fromUnsignedShort(short s) {
        int firstByte = 0xff & (s >> 8);
        int secondByte = 0xff & s;
        return (firstByte << 8) | secondByte;
    }

    public static int fromUnsignedShort(byte[] buf, int offset) {
        int firstByte = 0xff & buf[offset];
        int secondByte = 0xff & buf[offset + 1];
        return (firstByte << 8) | secondByte;
    }

    public static int toUnsignedInt(long l) {
        // The cast to int discards everything above bit 31, so the result equals (int) l:
        // 4294967295L becomes -1, and fromUnsignedInt(-1) gives 4294967295L.
        return (int) ((l & 0xffffffffff000000L) | (l & 0x00ff0000) | (l & 0x0000ff00) | (l & 0x000000ff));
    }

    public static byte[] toUnsignedIntArray(long l) {
        int unsignedInt = toUnsignedInt(l);
        return ByteBuffer.allocate(4).putInt(unsignedInt).array();
    }

    public static long fromUnsignedInt(int i) {
        long firstByte = 0xff & (i >> 24);
        long secondByte = 0xff & (i >> 16);
        long thirdByte = 0xff & (i >> 8);
        long fourthByte = 0xff & i;
        return (firstByte << 24) | (secondByte << 16) | (thirdByte << 8) | fourthByte;
    }

    public static long fromUnsignedInt(byte[] buf, int offset) {
        long firstByte = 0xff & buf[offset];
        long secondByte = 0xff & buf[offset + 1];
        long thirdByte = 0xff & buf[offset + 2];
        long fourthByte = 0xff & buf[offset + 3];
        return (firstByte << 24) | (secondByte << 16) | (thirdByte << 8) | fourthByte;
    }

    static String bin(long i) {
        return Long.toBinaryString(i);
    }

}
