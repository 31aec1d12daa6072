/*
 * Unchecked exception for failures while encrypting or decrypting archive keys, optionally
 * wrapping the underlying cause.
 */
package com.renrilin.archive.key;

public class KeyEncryptorException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public KeyEncryptorException(String msg)
    {
        super(msg);
    }

    public KeyEncryptorException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
