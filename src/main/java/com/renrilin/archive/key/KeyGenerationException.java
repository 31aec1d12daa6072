/*
 * Unchecked exception that always carries a message and the underlying cause of a key generation
 * failure.
 */
package com.renrilin.archive.key;

public class KeyGenerationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KeyGenerationException(String msg, Throwable t) {
        super(msg, t);
    }
}
