/*
 * Unchecked exception for port numbers outside the accepted range. Each constructor only passes
 * its arguments on to DebugRuntimeException and relies on that class's message and argument
 * handling.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Exception class to represent port number errors
 */
public class InvalidPortException extends DebugRuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidPortException() {
        super();
    }

    /**
     * The message and objects reach DebugRuntimeException unchanged, as in
     * InetAddressUtil.requireValidPort's call ("Port number {} is invalid", 70000).
     */
    public InvalidPortException(String message, Object... objects) {
        super(message, objects);
    }

    public InvalidPortException(String message, Throwable cause, Object... objects) {
        super(message, cause, objects);
    }

    public InvalidPortException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidPortException(String message) {
        super(message);
    }

}
