package com.renrilin.utils.option;

import com.renrilin.utils.Callback;
import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Represents an option holding a value (which may be null; see {@link SomeNotNull} for one that cannot)
 *
 * @param <T> The type of this option
 *
 * @deprecated Use java.util.Optional instead
 */
@Deprecated
public class Some<T> implements Option<T>, Serializable {

    private static final long serialVersionUID = 4305226712164391638L;

    private final T value;

    public Some(T arg) {
        this.value = arg;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * Always returns the held value, even when it is null; the alternative is never used or
     * called.
     */
    @Override
    public T orElse(T alt) {
        return value;
    }

    @Override
    public T orElse(Callable<T> arg) {
        return value;
    }

    @Override
    public T orElse(Supplier<T> arg) {
        return value;
    }

    @Override
    public void ifPresent(Callback<T> cb) {
        // The callback runs even when the held value is null.
        cb.call(value);
    }

    @Override
    public String toString() {
        return "Option type Some(" + value + ")";
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares held values, so two Somes holding null are equal; hashCode gives 0 for null to
        // match.
        return obj instanceof Some && Objects.equals(value, ((Some<?>) obj).value);
    }
}
