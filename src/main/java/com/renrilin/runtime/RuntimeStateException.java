package com.renrilin.runtime;

import com.renrilin.core.CommandException;

/**
 * Exception indicating that the runtime is somehow in ill-state/improper configuration
 * to handle the request
 */
public class RuntimeStateException extends CommandException {

    private static final long serialVersionUID = 4401858677014900215L;

    public RuntimeStateException(String format) {
        super(format);
    }

    public RuntimeStateException(String format, Throwable cause) {
        super(format, cause);
    }

    /**
     * Takes format arguments. A lone Throwable argument binds to the (String, Throwable)
     * constructor instead.
     */
    public RuntimeStateException(String format, Object... args) {
        super(format, args);
    }
}
