/*
 * Unchecked exception that always carries a message and the underlying cause of a key
 * serialization failure.
 */
package com.renrilin.archive.key;

public class KeySerializerException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public KeySerializerException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
