package com.renrilin.exception;

/**
 * IgnoredException indicates that a given condition or exception can be ignored.
 */
public class IgnoredException extends DebugException {

    private static final long serialVersionUID = -2083122145533625804L;

    public IgnoredException() {
        super();
    }

    /**
     * Both arguments go straight to the superclass constructor unchanged.
     */
    public IgnoredException(String message, Object... objects) {
        super(message, objects);
    }
}
