/*
 * Supplies the default PBES2 JWE decrypter; PasswordBasedJWKEncryptor gets its decrypter through
 * this factory interface.
 */
package com.renrilin.archive.key.v2;

import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.crypto.PasswordBasedDecrypter;

/**
 * Creates nimbus {@link PasswordBasedDecrypter}s.
 */
public class DefaultPasswordBasedDecrypterFactory implements IPasswordBasedDecrypterFactory {

    @Override
    public JWEDecrypter create(String password) {
        // A new decrypter is built for each call.
        return new PasswordBasedDecrypter(password);
    }

}
