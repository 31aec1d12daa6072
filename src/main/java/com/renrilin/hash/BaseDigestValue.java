/*
 * Holds a fixed-length digest as bytes and converts it to and from text through an injected
 * IEncoder. Both constructors reject input whose byte length differs from getLength(), which each
 * subclass supplies, so every instance carries exactly that many bytes. Equality and hashing go
 * through the wrapped ByteArray, so a value equals any IDigestValue whose getByteArray() compares
 * equal, whatever its class or encoder.
 */
package com.renrilin.hash;

import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.util.Objects;

public abstract class BaseDigestValue implements IDigestValue, Serializable {

    private static final long serialVersionUID = 1L;

    private final IEncoder encoder;
    private final ByteArray hashByteArray;

    public BaseDigestValue(IEncoder encoder, byte[] digestBytes) {
        this.encoder = Objects.requireNonNull(encoder);
        Objects.requireNonNull(digestBytes);
        if (digestBytes.length != this.getLength()) {
            throw new RuntimeException("Invalid length. Expected " + this.getLength() + " to be " + digestBytes.length);
        }
        this.hashByteArray = new ByteArray(digestBytes);
    }

    public BaseDigestValue(IEncoder encoder, String encodedHash) {
        this.encoder = Objects.requireNonNull(encoder);
        Objects.requireNonNull(encodedHash);

        // The length check runs on the decoded bytes, so text of any length is accepted if it
        // decodes to exactly getLength() bytes; any exception the decoder throws passes through
        // unchanged.
        byte[] decoded = encoder.decode(encodedHash);
        if (decoded.length != this.getLength()) {
            throw new RuntimeException("Invalid length. Expected " + decoded.length + " to be " + this.getLength());
        }
        this.hashByteArray = new ByteArray(decoded);
    }

    @Override
    public ByteArray getByteArray() {
        return hashByteArray;
    }

    @Override
    public byte[] getBytes() {
        return hashByteArray.getArray();
    }

    @Override
    public String getEncoded() {
        return encoder.encode(getBytes());
    }

    @Override
    public String toString() {
        return getEncoded();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.hashByteArray);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof IDigestValue)) {
            return false;
        } else {
            IDigestValue otherKey = (IDigestValue)o;
            return Objects.equals(this.hashByteArray, otherKey.getByteArray());
        }
    }
}
