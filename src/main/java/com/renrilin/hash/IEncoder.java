package com.renrilin.hash;

/**
 * Digest values check the length of decoded bytes, so decode must invert encode.
 */
public interface IEncoder {

    public String encode(byte[] digestOfBytes);

    public byte[] decode(String encoded);

}
