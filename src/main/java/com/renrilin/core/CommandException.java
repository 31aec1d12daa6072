/*
 * Runtime exception that pairs the superclass's message and arguments with an error enum. The enum
 * is never null, because null inputs are mapped to SYSTEM. getStringObjects converts the inherited
 * argument objects into strings. The static getError reads the error from any RuntimeException and
 * falls back to SYSTEM.
 */
package com.renrilin.core;

import com.renrilin.exception.DebugRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base runtime exception for command/builder type problems, carrying an error enum that defaults to
 * {@link Error#SYSTEM}.
 *
 * @see Error
 */
public class CommandException extends DebugRuntimeException {
    private static final long serialVersionUID = -7518662320604649431L;

    public enum Error {
        /** System error */
        SYSTEM
    }

    /**
     * Constructors without an error argument set SYSTEM; the others pass their argument through
     * toNullSafeError.
     */
    private final Enum<?> error;

    public CommandException(Throwable cause) {
        super(cause);
        this.error = Error.SYSTEM;
    }

    public CommandException(String message, Object... args) {
        super(message, args);
        this.error = Error.SYSTEM;
    }

    public CommandException(Enum<?> error, String message) {
        super(message);
        this.error = toNullSafeError(error);
    }

    public CommandException(Enum<?> error, Throwable cause) {
        super(cause);
        this.error = toNullSafeError(error);
    }

    public CommandException(Enum<?> error, String message, Object... args) {
        super(message, args);
        this.error = toNullSafeError(error);
    }

    public CommandException(Enum<?> error, String message, Throwable cause, Object... args) {
        super(message, cause, args);
        this.error = toNullSafeError(error);
    }

    private static Enum<?> toNullSafeError(Enum<?> error) {
        if (error == null) {
            return Error.SYSTEM;
        }
        return error;
    }

    public Enum<?> getError() {
        return error;
    }

    @Override
    public String toString() {
        return getError() + " " + super.toString();
    }

    /**
     * Iterates the inherited objects. Strings are kept, Numbers become their toString, and a
     * Collection contributes only its String elements. All other values are dropped; for example
     * "a", 3 and a list of "b" and 4 give "a", "3", "b".
     */
    public List<String> getStringObjects() {
        final List<String> stringObjs = new ArrayList<String>();
        for (final Object obj : objects) {
            if (obj instanceof String) {
                stringObjs.add((String) obj);
            } else if (obj instanceof Number) {
                stringObjs.add(obj.toString());
            } else if (obj instanceof Collection<?>) {
                for (final Object obj2 : (Collection<?>) obj) {
                    if (obj2 instanceof String) {
                        stringObjs.add((String) obj2);
                    }
                }
            }
        }
        return stringObjs;
    }

    /**
     * A null or non-CommandException argument fails the instanceof test and yields SYSTEM.
     */
    public static Enum<?> getError(RuntimeException exception) {
        Enum<?> error = Error.SYSTEM;
        if (exception instanceof CommandException) {
            final CommandException ce = (CommandException) exception;
            error = ce.getError();
        }
        return error;
    }

}
