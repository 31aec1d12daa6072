package com.renrilin.archive.key.v2;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;

/**
 * Creates the JWE decrypter for a password (PBES2).
 */
public interface IPasswordBasedDecrypterFactory {

    /**
     * Returns a decrypter for JWEs protected with this password.
     */
    JWEDecrypter create(String password) throws JOSEException;

}
