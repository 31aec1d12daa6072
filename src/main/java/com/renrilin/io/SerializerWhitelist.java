/*
 * Turns a byte array back into a single object by reading it through C42WhitelistObjectInputStream
 * rather than a plain ObjectInputStream, then closes the stream.
 */
package com.renrilin.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class SerializerWhitelist {

    public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream serIn = new C42WhitelistObjectInputStream(new BufferedInputStream(bis));
        Object obj = serIn.readObject();
        serIn.close();
        return obj;
    }
}
