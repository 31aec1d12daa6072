/*
 * Builds ListBatch instances, passing the initial size on as list capacity.
 */
package com.renrilin.batcher;

public class ListBatchFactory<T> implements IBatchFactory<T> {
    @Override
    public IBatch<T> create() {
        return new ListBatch<T>();
    }

    @Override
    public IBatch<T> create(int initSize) { return new ListBatch<T>(initSize); }
}
