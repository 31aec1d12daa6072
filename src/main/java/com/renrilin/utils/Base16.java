/*
 * Hex-style encoder that maps each byte to two entries of a 16-entry table, high nibble first, and
 * decodes by looking each character up in that table. A custom table swaps in a different alphabet
 * for the same scheme. main and test print a demo that round-trips a UTF-8 string with both the
 * default and a custom table.
 */
package com.renrilin.utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class Base16 implements Pool.Poolable {

    private final static String[] DEFAULT_BASE_TABLE = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b",
            "c", "d", "e", "f" };

    private List<String> baseTable;

    public Base16() {
        this(DEFAULT_BASE_TABLE);
    }

    public Base16(String[] baseTable) {
        if (baseTable.length != 16) { throw new RuntimeException("Must provide an array with 16 values."); }
        // Arrays.asList wraps the caller's array without copying, so later writes to that array
        // change this table. getCopy shares the same list.
        this.baseTable = Arrays.asList(baseTable);
    }

    public Object getCopy() {
        Base16 copy = new Base16();
        copy.baseTable = this.baseTable;
        return copy;
    }

    public String encode(byte[] toEncode) {
        StringBuffer encoded = new StringBuffer();
        int len = toEncode.length;

        for (int i = 0; i < len; i++) {
            byte b = toEncode[i];
            // b is widened to int with sign extension, but masking with 240 first keeps the index
            // in 0..15. Byte 0xA5 gives table entries 10 and 5, which is "a5" with the default
            // table.
            encoded.append(baseTable.get((byte) ((b & 240) >> 4)));
            encoded.append(baseTable.get((byte) (b & 15)));
        }
        return encoded.toString();
    }

    public byte[] decode(String toDecode) {
        byte[] decoded = new byte[toDecode.length() / 2];

        char chars[] = toDecode.toCharArray();

        int len = chars.length;
        // Input must have even length and contain only single-character table entries. Each pair
        // rebuilds one byte, with the first character giving the high four bits.
        for (int i = 0; i < len; i += 2) {
            int first = baseTable.indexOf(Character.toString(chars[i]));
            int second = baseTable.indexOf(Character.toString(chars[i + 1]));

            decoded[i / 2] = (byte) ((first << 4) | second);
        }

        return decoded;
    }

    public static void main(String[] args) {
        Base16 b16 = new Base16(
                new String[] { "t", "m", "s", "p", "b", "q", "w", "v", "k", "j", "l", "7", "u", "h", "4", "2" });
        long guid = UniqueId.generateId();
        String result = b16.encode((guid + ":1").getBytes());
        System.out.println(result);
        System.out.println("Running test w/ default Base16...");
        Base16 base16 = new Base16();
        test(base16);

        System.out.println("------------------");

        System.out.println("Running test w/ ** custom ** Base16...");
        base16 = new Base16(new String[] { "t", "m", "s", "p", "b", "q", "w", "v", "k", "j", "l", "7", "u", "h", "4",
                "2" });
        test(base16);
        System.out.println("--DONE--");
    }

    private static void test(Base16 base16) {
        try {
            String test = "M192910 asdf\u00a9\u20ac";
            byte[] bytes = test.getBytes("UTF-8");
            System.out.println("test=" + test + ", length=" + bytes.length);

            String enc = base16.encode(bytes);
            System.out.println("enc=" + enc);

            byte[] dec = base16.decode(enc);
            for (int i = 0; i < dec.length; i++) {
                // Integer.toBinaryString widens the byte to int, so negative bytes print as 32
                // bits.
                System.out.println("[" + i + "]=" + Integer.toBinaryString(dec[i]));
            }

            System.out.println("decoded length=" + dec.length + ", result=" + new String(dec, "UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
    }
}
