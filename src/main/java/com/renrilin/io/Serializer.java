package com.renrilin.io;

import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class used to serialize objects to and from byte arrays.
 */
public class Serializer {

    /**
     * Convert from a byte array to an object.
     * 
     * @throws IOException
     * @throws ClassNotFoundException
     * @deprecated use SerializerWhitelist.unserialize to prevent gadget attacks.
     */
    @Deprecated
    public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream serIn = new ObjectInputStream(new BufferedInputStream(bis));
        Object obj = serIn.readObject();
        serIn.close();
        return obj;
    }

    /**
     * Convert from an object to a byte array.
     * 
     * @throws IOException
     */
    public static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
        serOut.writeObject(o);
        // Closing flushes the BufferedOutputStream into bos. Reading the bytes before this would
        // return a truncated or empty array.
        serOut.close();
        return bos.toByteArray();
    }

    /**
     * Convert from a base 64 encoded string to an object
     * 
     * @param toDecode string to base64 decode and convert into an object
     * @return object converted from base64 string
     * @throws IOException
     * @throws Base64DecodingException
     * @throws ClassNotFoundException
     */
    public static Object decode(String toDecode) throws IOException,
                                                ClassNotFoundException,
                                                Base64DecodingException {
        // This reads through SerializerWhitelist rather than unserialize, so decode is not the
        // exact mirror of encode.
        byte[] bytes = Base64.decode(toDecode);
        Object result = SerializerWhitelist.unserialize(bytes);
        return result;
    }

    /**
     * Convert an object into a base 64 encoded string.
     * 
     * @param toEncode object to convert to base 64 encoded string
     * @return string with base 64 encoded object
     * @throws IOException
     */
    public static String encode(Object toEncode) throws IOException {
        byte[] bytes = serialize(toEncode);
        String result = Base64.encode(bytes);
        return result;
    }

    /**
     * Makes a deep copy by serializing and reading back. o and everything it reaches must be
     * Serializable, or serialize throws.
     */
    public static Object copy(Object o) throws IOException, ClassNotFoundException {
        byte[] bytes = serialize(o);
        // This uses the unrestricted reader, unlike decode.
        return unserialize(bytes); /* do not authorize this to all potential classes */
    }
}
