/*
 * Implements IEncoder by passing digest bytes to ByteArray's hex conversion and back.
 */
package com.renrilin.hash;

import com.renrilin.utils.ByteArray;

public class HexEncoder implements IEncoder {
    @Override
    public String encode(byte[] digestOfBytes) {
        return ByteArray.asHex(digestOfBytes);
    }

    @Override
    public byte[] decode(String encoded) {
        return ByteArray.fromHex(encoded);
    }
}
