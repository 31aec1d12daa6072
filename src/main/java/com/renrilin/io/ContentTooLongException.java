/*
 * Defines a checked IOException subtype, so handlers that catch IOException also catch it; its
 * constructors forward to IOException.
 */
package com.renrilin.io;

import java.io.IOException;

public class ContentTooLongException extends IOException {
    private static final long serialVersionUID = -4318891416912180697L;

    public ContentTooLongException() {}

    public ContentTooLongException(String message) {
        super(message);
    }

    /**
     * Throwable takes the message from cause.toString() when the cause is non-null.
     */
    public ContentTooLongException(Throwable cause) {
        super(cause);
    }

    public ContentTooLongException(String message, Throwable cause) {
        super(message, cause);
    }
}
