/*
 * Exceptions for a bad method argument, built on DebugException. The name/value constructors build
 * a message such as "Invalid parameter port (-1)." and also attach "port=-1" as an extra object.
 */
package com.renrilin.exception;

/**
 * InvalidParamException indicates that a method was called with some inappropriate argument. Exception message should include the invalid
 * value as well as the parameter name.
 */
public class InvalidParamException extends DebugException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException() {
        super();
    }

    public InvalidParamException(String message, Object[] objects) {
        super(message, objects);
    }

    public InvalidParamException(String message, Throwable cause, Object[] objects) {
        super(message, cause, objects);
    }

    public InvalidParamException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidParamException(String message) {
        super(message);
    }

    /**
     * The value becomes text by string concatenation, so null gives "null". An Object[] argument
     * binds to the (String, Object[]) constructor instead, because that signature is more
     * specific.
     */
    public InvalidParamException(String name, Object value) {
        this(name, "" + value);
    }

    public InvalidParamException(String name, String value) {
        super("Invalid parameter " + name + " (" + value + ").");
        addObjects(new Object[]{(name + "=" + value)});
    }

    public InvalidParamException(String name, String value, Throwable cause) {
        super("Invalid parameter " + name + " (" + value + ").", cause);
        addObjects(new Object[]{(name + "=" + value)});
    }

}
