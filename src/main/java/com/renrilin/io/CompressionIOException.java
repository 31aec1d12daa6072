package com.renrilin.io;

import java.io.IOException;

/**
 * This class defines an IOException that can be thrown by method from the CompressUtility class.
 */
public class CompressionIOException extends IOException {

    private static final long serialVersionUID = -3611636680987746945L;

    public CompressionIOException(String s) {
        super(s);
    }

    public CompressionIOException(String s, Throwable cause) {
        // The message stays s alone; the cause is attached separately and cannot be set again.
        super(s);
        super.initCause(cause);
    }
}
