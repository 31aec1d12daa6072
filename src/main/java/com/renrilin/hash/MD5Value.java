/*
 * An MD5 digest value of 16 bytes. BaseDigestValue builds it from raw bytes or encoded text with
 * the given encoder, and getLength returns 16.
 */
package com.renrilin.hash;

public class MD5Value extends BaseDigestValue {
    
    private static final long serialVersionUID = 1L;

    public static final int LENGTH = 16;
    
    public MD5Value(IEncoder encoder, byte[] digestBytes) {
        super(encoder, digestBytes);
    }

    public MD5Value(IEncoder encoder, String encodedHash) {
        super(encoder, encodedHash);
    }

    @Override
    public int getLength() {
        return LENGTH;
    }
}
