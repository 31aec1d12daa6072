package com.renrilin.utils.option;

import com.renrilin.utils.Callback;
import com.google.common.base.Supplier;

import java.util.concurrent.Callable;

/**
 * Base Optional Type.
 *
 * @param <T> The type that could be represented by this option
 * @see Some
 * @see None
 *
 * @deprecated Use java.util.Optional instead
 *
 */
@Deprecated
public interface Option<T> {
    /**
     * Get the wrapped value.
     * @return The wrapped value
     * @throws UnsupportedOperationException if called on a None instance
     */
    public T get();

    /**
     * Get the wrapped value or the given value if it is not present
     * @param alt The value to return if this option is none
     * @return the wrapped value or the given input
     */
    public T orElse(T alt);

    /**
     * Get the value from the given callable if a value is not present
     * @param arg The <code>Callable</code> to call
     * @return the result of the callable or the wrapped value
     */
    public T orElse(Callable<T> arg) throws Exception;

    /**
     * Get the value from the given {@link Supplier} if a value is not present
     * @param arg The <code>Supplier</code> to get the value from
     * @return the result of the supplier or the wrapped value
     */
    public T orElse(Supplier<T> arg);

    /**
     * Run the given callback with the value held in this option.
     * @param cb The <code>Callback</code> to execute
     */
    public void ifPresent(Callback<T> cb);
}
