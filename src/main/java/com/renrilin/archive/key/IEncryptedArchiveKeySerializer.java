/*
 * Converts encrypted keys to and from strings; deserializing requires the caller to name the
 * encryption type.
 */
package com.renrilin.archive.key;

public interface IEncryptedArchiveKeySerializer {
    
    String serialize(IEncryptedArchiveKey key);
    
    IEncryptedArchiveKey deserialize(ArchiveKeyEncryptionType encryptionType, String serializedKey);
    
    boolean isSerializedKey(String serializedKey);
    
}
