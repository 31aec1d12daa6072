package com.renrilin.runtime;

/**
 * Exception indicating that the runtime is unable to execute a specific commandDefn
 */
public class UnableToExecuteException extends RuntimeStateException {

    private static final long serialVersionUID = -5323351048559286401L;

    public UnableToExecuteException(String format) {
        super(format);
    }

    /**
     * Only an Exception is accepted as the cause. Any other Throwable would bind to the varargs
     * constructor as a format argument.
     */
    public UnableToExecuteException(String format, Exception cause) {
        super(format, cause);
    }

    public UnableToExecuteException(String format, Object... args) {
        super(format, args);
    }
}
