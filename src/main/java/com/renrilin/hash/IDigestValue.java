/*
 * A digest as a ByteArray, raw bytes, encoded text and a length.
 */
package com.renrilin.hash;

import com.renrilin.utils.ByteArray;

public interface IDigestValue {

    public ByteArray getByteArray();

    public byte[] getBytes();

    public String getEncoded();

    public int getLength();

}
