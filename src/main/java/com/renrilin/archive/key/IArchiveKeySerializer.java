/*
 * Converts plain archive keys to and from strings, with an option to redact custom keys.
 */
package com.renrilin.archive.key;

import com.renrilin.utils.Utf8;

public interface IArchiveKeySerializer {
    
    /**
     * An interface field, so implicitly public static final and shared by all implementations.
     */
    byte[] REDACTED_KEY_BYTES = Utf8.getBytes("<REDACTED>");
    
    String serialize(IArchiveKey key);
    
    String serialize(IArchiveKey key, boolean redactCustomKey);
    
    IArchiveKey deserialize(String serializedKey) throws KeySerializerException;
    
    boolean isSerializedKey(String serializedKey);
    
}
