package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/*
 * Basic base32 implementation, from RFC4648.
 * 
 * This only uses the main 32-values, and no char
 * substitutions. that means that the char lookup can
 * be totally static. 
 * 
 * The one thing this impl does have over the RFC is that, 
 * I'm making sure that the extra bits do not
 * affect each other.
 */
public class Base32 implements Pool.Poolable {

    // shared, read-only lookup tables
    private static byte[] lookup = new byte[33];
    /**
     * Indexed by character code; entries not set by the static block stay 0. Only upper-case
     * letters and '2'..'7' are filled in.
     */
    private static byte[] alphabet = new byte[256 - 1];

    static {

        // Values 0..25 map to 'A'..'Z'.
        for (int i = 0; i <= (25 - 0); i++) {
            byte b = (byte) ('A' + i);
            lookup[i] = b;
            alphabet[b] = (byte) i;
        }

        // Values 26..31 map to '2'..'7'.
        for (int i = 26, j = 0; i <= 31; i++, j++) {
            byte b = (byte) ('2' + j);
            lookup[i] = b;
            alphabet[b] = (byte) i;
        }

    }

    /**
     * The tables are static and there is no instance state, so a fresh instance is a full copy.
     */
    public Object getCopy() throws Exception {
        return new Base32();
    }

    public String encode(byte[] in) {
        // RFC 4648-6
        StringBuffer rv = new StringBuffer();
        byte[] buffer = new byte[5]; // hold a single quantum.
        int quantumLength = -1;
        for (int inIndex = 0; inIndex < in.length; inIndex += quantumLength) {
            // Zeroing the buffer makes the missing bytes of a short final quantum contribute zero
            // bits.
            Arrays.fill(buffer, 0, 5, (byte) 0);
            // Example: 7 input bytes form quanta of 5 and 2, giving 8 characters plus 4 characters
            // and 4 '='.
            quantumLength = Math.min(5, in.length - inIndex);
            System.arraycopy(in, inIndex, buffer, 0, quantumLength);
            rv.append(encodeQuantum(buffer, quantumLength));
        }
        return rv.toString();
    }

    private String encodeQuantum(byte[] buffer, int bytecount) {
        if (bytecount < 1 || bytecount > 5) { return ""; }
        /*
         * First character takes the 5 high bits of the first byte
         */
        StringBuffer rv = new StringBuffer();
        // Bytes are signed, so a plain >> would copy the sign bit into the high bits;
        // safeRightShift removes those.
        byte first = safeRightShift(buffer[0], 3);
        rv.append((char) lookup[first]);

        /*
         * Second character needs the remaining 3 bits from the first byte and the 2 high bits from the 2nd byte
         */
        byte second = (byte) ((buffer[0] << 2) & 0x1f);
        if (bytecount > 1) {
            second |= safeRightShift(buffer[1], 6);
        }
        rv.append((char) lookup[second]);

        // if there's only 1 byte, padding:
        if (bytecount > 1) {
            /*
             * Third character has the middle 5 bits of the 2nd byte
             */
            byte third = safeRightShift(buffer[1], 1);
            rv.append((char) lookup[third]);

            /*
             * 4th character has the last bit of the 2nd byte and the 4 high bits of the 3rd byte
             */
            byte fourth = (byte) ((buffer[1] << 4) & 0x1f);
            if (bytecount > 2) {
                fourth |= safeRightShift(buffer[2], 4);
            }
            rv.append((char) lookup[fourth]);
        }

        if (bytecount > 2) {
            /*
             * 5th character has the 4 low bits of the 3rd byte and the high bit of the 4th byte
             */
            byte fifth = (byte) ((buffer[2] << 1) & 0x1f);
            if (bytecount > 3) {
                fifth |= safeRightShift(buffer[3], 7);
            }
            rv.append((char) lookup[fifth]);
        }

        if (bytecount > 3) {
            /*
             * 6th character has the middle 5 bits of the 4th byte
             */
            byte sixth = safeRightShift(buffer[3], 2);
            rv.append((char) lookup[sixth]);

            /*
             * 7th character has the 2 low bits of the 4th byte and the 3 high bits of the 5th byte
             */
            byte seventh = (byte) ((buffer[3] << 3) & 0x1f);
            if (bytecount > 4) {
                seventh |= safeRightShift(buffer[4], 5);
            }
            rv.append((char) lookup[seventh]);
        }
        // if there aren't 5 bytes, padding.
        if (bytecount > 4) {
            byte eighth = (byte) ((buffer[4]) & 0x1f);
            rv.append((char) lookup[eighth]);
        }
        // Pads to 8 characters: 1 byte gives 2 characters and 6 '=', 2 gives 4 and 4, 3 gives 5
        // and 3, 4 gives 7 and 1.
        for (int i = rv.length(); i < 8; i++) {
            rv.append('=');
        }
        return rv.toString();
    }

    private byte safeRightShift(byte val, int shift) {
        int[] masks = new int[] { 0, 0x80, 0xc0, 0xe0, 0xf0, 0xf8, 0xfc, 0xfe };

        // For a negative byte, >> copies in the sign bit; the XOR with masks[shift] clears those
        // copied bits. Example: (byte)0xF0 >> 3 masks to 0x1E, the same as the unsigned shift.
        boolean pos = (val & 0xffffff80) == 0;
        if (pos) { return (byte) ((val >> shift) & 0x1f); }
        int mask = masks[shift];
        return (byte) (((val >> shift) ^ mask) & 0x1f);
    }

    public byte[] decode(String base32) {
        // RFC 4648-6: each character holds 5 bits, padding ends the data
        ByteArrayOutputStream rv = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        // Decoding stops at the first '='. Fewer than 8 leftover bits are dropped.
        for (int i = 0; i < base32.length() && base32.charAt(i) != '='; i++) {
            // Example: "ME" is 12 then 4, or 10 bits. One byte (12<<5|4)>>2 = 0x61 is written, and
            // 2 bits are left over.
            buffer = (buffer << 5) | alphabet[base32.charAt(i)];
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                rv.write(buffer >> bits);
                // Keeps only the bits not yet written, so the buffer never holds more than 12
                // bits.
                buffer &= (1 << bits) - 1;
            }
        }
        return rv.toByteArray();
    }

}
