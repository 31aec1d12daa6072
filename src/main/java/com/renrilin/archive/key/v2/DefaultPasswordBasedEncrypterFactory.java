/*
 * Supplies the default PBES2 JWE encrypter; PasswordBasedJWKEncryptor gets its encrypter through
 * this factory interface.
 */
package com.renrilin.archive.key.v2;

import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.crypto.PasswordBasedEncrypter;

/**
 * Creates nimbus {@link PasswordBasedEncrypter}s.
 */
public class DefaultPasswordBasedEncrypterFactory implements IPasswordBasedEncrypterFactory {

    @Override
    public JWEEncrypter create(String password, int saltLength, int iterationCount) {
        // Salt length and iteration count pass straight through to the nimbus encrypter.
        return new PasswordBasedEncrypter(password, saltLength, iterationCount);
    }

}
