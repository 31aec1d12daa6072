package com.renrilin.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

/**
 * The CompressUtility class extracted and with only the object compression deserialization methods specific to using
 * whitelisted classes for deserialization.
 */
public class CompressUtilityWhitelist {

    /**
     * Buffer size in bytes (16 KiB) for reading the decompressed stream.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * This method deserializes an Object from a gzip compressed serialization stream. The object to be deserailized
     * must be findable using the default ClassLoader the ObjectInputStream uses.
     * 
     * @param bytesToUncompress
     * @return the deserialized Object
     * @throws CompressionIOException
     * @throws ClassNotFoundException If the Object class cannot be instantiated
     * @throws InvalidClassException if class is not on the classLoader whitelist
     */
    public static Object uncompressObject(byte[] bytesToUncompress) throws CompressionIOException,
            ClassNotFoundException, InvalidClassException {
        try {
            // GZIPInputStream reads the gzip header in its constructor, so input that is not gzip
            // fails here with an IOException.
            ObjectInputStream serIn = new C42WhitelistObjectInputStream(new BufferedInputStream(new GZIPInputStream(
                    new ByteArrayInputStream(bytesToUncompress)), BUFFER_SIZE));
            Object obj = serIn.readObject();
            serIn.close();
            return obj;
        } catch (InvalidClassException e) {
            // InvalidClassException is an IOException, so it must be rethrown before the next
            // catch to reach callers unwrapped.
            throw e;
        } catch (IOException e) {
            throw new CompressionIOException("IOException in uncompressObject", e);
        }
    }

}
