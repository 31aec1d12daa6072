/*
 * A SHA-512 digest value of 64 bytes. BaseDigestValue builds it from raw bytes or encoded text
 * with the given encoder, and getLength returns 64.
 */
package com.renrilin.hash;

public class SHA512Value extends BaseDigestValue {

    private static final long serialVersionUID = 1L;

    public static final int LENGTH = 64;

    public SHA512Value(IEncoder encoder, byte[] digestBytes) {
        super(encoder, digestBytes);
    }

    public SHA512Value(IEncoder encoder, String encodedHash) {
        super(encoder, encodedHash);
    }

    @Override
    public int getLength() {
        return LENGTH;
    }
}
