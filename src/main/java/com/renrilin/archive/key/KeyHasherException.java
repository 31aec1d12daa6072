/*
 * Unchecked exception that always carries a message and the underlying cause of a key hashing
 * failure.
 */
package com.renrilin.archive.key;

public class KeyHasherException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public KeyHasherException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
