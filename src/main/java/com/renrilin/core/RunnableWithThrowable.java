package com.renrilin.core;

/**
 * Like {@link Runnable} but that can {@code throw} an exception
 *
 * @param <T>
 *            The type of throwable that can be thrown when run.
 */
@FunctionalInterface
public interface RunnableWithThrowable<T extends Throwable> {
    /**
     * Performs this operation.
     */
    void run() throws T;
}
