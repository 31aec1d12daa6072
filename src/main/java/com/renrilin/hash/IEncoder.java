/*
 * Two-way conversion between digest bytes and their text form.
 */
package com.renrilin.hash;

import java.io.Serializable;

public interface IEncoder extends Serializable {

    public String encode(byte[] digestOfBytes);

    public byte[] decode(String encoded);

}
