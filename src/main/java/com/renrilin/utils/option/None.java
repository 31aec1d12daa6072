/*
 * Empty option: one shared instance stands for "no value". get throws, each orElse variant returns
 * or computes the fallback, and ifPresent does nothing. The private constructor and readResolve
 * map deserialized copies back to the shared instance. equals accepts any None and hashCode is a
 * fixed constant, so equality holds even without identity.
 */
package com.renrilin.utils.option;

import com.renrilin.utils.Callback;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Represents the empty option (no value)
 *
 * @param <T> The type of this option
 *
 * @deprecated Use java.util.Optional instead
 */
@Deprecated
public class None<T> implements Option<T>, Serializable {

    private static final long serialVersionUID = -3959618217139805287L;
    private static final None<?> instance = new None<>();

    private None() {
    };

    public static None<?> getInstance() {
        return instance;
    }


    @Override
    public T get() {
        throw new UnsupportedOperationException("Can't do this on None instances");
    }

    @Override
    public T orElse(T alt) {
        return alt;
    }

    @Override
    public T orElse(Callable<T> arg) throws Exception {
        // A null Callable fails here with IllegalArgumentException before anything is called; any
        // exception thrown by call itself passes straight to the caller.
        Preconditions.checkArgument(arg != null, "Input Callable cannot be null");
        return arg.call();
    }

    @Override
    public T orElse(Supplier<T> arg) {
        Preconditions.checkArgument(arg != null, "Input Supplier cannot be null");
        return arg.get();
    }

    @Override
    public void ifPresent(Callback<T> cb) {}

    @Override
    public String toString() {
        return "Option type None";
    }

    @Override
    public int hashCode() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof None;
    }

    //replacement for serialization
    private Object readResolve() {
        return getInstance();
    }
}
