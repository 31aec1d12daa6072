/*
 * Produces random keys and salts, or derives keys from a password and an optional salt.
 */
package com.renrilin.archive.key;

public interface IKeyGenerator {
    
    byte[] generateKey();
    
    byte[] generateSalt();
    
    byte[] generateKey(String password);
    
    byte[] generateKey(String password, byte[] salt) throws KeyGenerationException;
    
    int getKeyLengthInBytes();
    
}
