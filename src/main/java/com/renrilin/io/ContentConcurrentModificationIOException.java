/*
 * Defines a checked IOException subtype that adds no state of its own; every constructor forwards
 * its arguments unchanged to IOException.
 */
package com.renrilin.io;

import java.io.IOException;

public class ContentConcurrentModificationIOException extends IOException {
    private static final long serialVersionUID = 8659781498641658606L;

    /**
     * Leaves both message and cause null, so getMessage returns null.
     */
    public ContentConcurrentModificationIOException() {}

    public ContentConcurrentModificationIOException(String message) {
        super(message);
    }

    public ContentConcurrentModificationIOException(Throwable cause) {
        super(cause);
    }

    public ContentConcurrentModificationIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
