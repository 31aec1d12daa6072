package com.renrilin.jna;

/**
 * A native platform call failed, or could not be made.
 */
public class PlatformException extends Exception {
    /**
     * Fixed so that serialized instances stay compatible between builds.
     */
    private static final long serialVersionUID = -3218513442817040214L;

    public PlatformException(String message) {
        super(message);
    }

    public PlatformException(String message, Throwable cause) {
        super(message, cause);
    }
}
