package com.renrilin.hash;

import java.util.Objects;

public class DigestValueFactory {

    /**
     * Assumes HexEncoding
     * If different hashes are produced, as this method is used more, implement more handling
     */
    public IDigestValue create(byte[] digestByteArray) {
        Objects.requireNonNull(digestByteArray);
        int size = digestByteArray.length;
        // Only a 16-byte array is recognised, and it becomes a hex-encoded MD5Value. Any other
        // length throws.
        switch (size) {
            case MD5Value.LENGTH:
                return new MD5Value(new HexEncoder(), digestByteArray);
            default:
                throw new UnsupportedOperationException("Unsupported digest length: " + size);
        }
    }

    /**
     * Assumes MD5 so don't give it something else!
     * If different hashes are produced, as this method is used more, implement more handling
     */
    public IDigestValue create(String digestHexEncoded) {
        Objects.requireNonNull(digestHexEncoded);
        // No dispatch on length here. Text that does not decode to 16 bytes is rejected by
        // MD5Value.
        return new MD5Value(new HexEncoder(), digestHexEncoded);
    }

}
