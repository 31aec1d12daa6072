/*
 * Checked exception used as the base for this package's errors; its constructors only forward to
 * the superclass.
 */
package com.renrilin.core;

import com.renrilin.exception.DebugException;

/**
 * Base exception for com.renrilin.core package.
 */
public class CoreException extends DebugException {
    private static final long serialVersionUID = -4332128792759117562L;

    public CoreException(Throwable cause) {
        super(cause);
    }

    public CoreException(String message) {
        super(message);
    }

    public CoreException(String message, Object... args) {
        super(message, args);
    }

    /**
     * Only delegates, so unlike CommandException no error prefix is added.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
