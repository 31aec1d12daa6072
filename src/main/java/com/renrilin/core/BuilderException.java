package com.renrilin.core;

/**
 * Exception for errors that occur within the process of building a command.
 *
 * @see CommandException
 */
public class BuilderException extends CommandException {
    private static final long serialVersionUID = -1768670589249189839L;

    public BuilderException(String message, Object... args) {
        super(message, args);
    }

    /**
     * A null error is replaced with SYSTEM by CommandException.
     */
    public BuilderException(Enum<?> error, String message, Object... args) {
        super(error, message, args);
    }
}
