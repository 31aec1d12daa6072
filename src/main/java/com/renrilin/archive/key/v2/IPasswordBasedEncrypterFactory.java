package com.renrilin.archive.key.v2;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEEncrypter;

/**
 * Creates the JWE encrypter for a password (PBES2).
 */
public interface IPasswordBasedEncrypterFactory {

    /**
     * saltLength is in bytes; iterationCount sets the cost of deriving the key from the password.
     */
    JWEEncrypter create(String password, int saltLength, int iterationCount) throws JOSEException;

}
