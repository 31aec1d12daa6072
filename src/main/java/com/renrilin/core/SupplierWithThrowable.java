package com.renrilin.core;

/**
 * Like {@link java.util.function.Supplier} but that can {@code throw} an exception
 *
 * @param <S>
 *            The type of result supplied by this supplier.
 * @param <T>
 *            The type of throwable that can be thrown when supplied.
 */
@FunctionalInterface
public interface SupplierWithThrowable<S, T extends Throwable> {
    /**
     * Supplies a result.
     */
    S get() throws T;
}
