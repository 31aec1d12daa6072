/*
 * Command exception that also carries a status code, which defaults to 500, and its own error
 * enum. Every constructor passes the status through setStatusCode last, so a rejected code makes
 * construction throw.
 */
package com.renrilin.core;

import com.google.common.base.Preconditions;

public class ApplicationException extends CommandException {
    private static final long serialVersionUID = -7661251404170278806L;

    /**
     * Kept separately from the superclass error. The super constructors called here always store
     * SYSTEM there, so the overridden getError reads this field instead.
     */
    private Enum<?>           error            = Error.SYSTEM;
    private int               statusCode       = 500;

    public ApplicationException(int statusCode, Throwable cause) {
        super(cause);
        setStatusCode(statusCode);
    }

    public ApplicationException(int statusCode, String message, Object... args) {
        super(message, args);
        setStatusCode(statusCode);
    }

    public ApplicationException(int statusCode, Enum<?> error, String message) {
        super(message);
        this.error = error;
        setStatusCode(statusCode);
    }

    public ApplicationException(int statusCode, Enum<?> error, Throwable cause) {
        super(cause);
        this.error = error;
        setStatusCode(statusCode);
    }

    public ApplicationException(int statusCode, Enum<?> error, String message, Object... args) {
        super(message, args);
        this.error = error;
        setStatusCode(statusCode);
    }

    @Override
    public Enum<?> getError() {
        // A null error passed to a constructor is reported as SYSTEM.
        return error != null ? error : Error.SYSTEM;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return getError() + " " + super.toString();
    }

    /**
     * Guava's checkArgument throws IllegalArgumentException when its condition is false: 404 is
     * stored, while 400, 401 or 405 throws.
     */
    private void setStatusCode(int statusCode) {
        Preconditions.checkArgument(statusCode != 401);
        Preconditions.checkArgument(statusCode != 400);
        Preconditions.checkArgument(statusCode != 405);

        this.statusCode = statusCode;
    }
}
