package com.renrilin.utils.option;

import com.renrilin.exception.InvalidParamException;

/**
 * Some extension that cannot wrap a null value
 *
 * @param <T> the type this option can contain
 */
public final class SomeNotNull<T> extends Some<T> {

    private static final long serialVersionUID = 2027870801791405100L;

    /**
     * Standard Constructor
     * @param arg the object to wrap
     * @throws InvalidParamException if arg is null
     */
    public SomeNotNull(T arg) throws InvalidParamException {
        // super(arg) must come first, so Some is built with the null value before this check
        // throws.
        super(arg);
        if(arg == null) {
            throw new InvalidParamException("SomeNotNull does not accept null values in its constructor.");
        }
    }
}
