package com.renrilin.batcher;

/**
 * Factory for creating {@link IBatch} instances.
 *
 *
 * @param <T>
 */
public interface IBatchFactory<T> {
    public IBatch<T> create();

    /**
     * initSize is only a hint, and implementations may ignore it.
     */
    public IBatch<T> create(int initSize);
}
