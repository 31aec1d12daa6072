/*
 * Builds RelativeSizedBatch instances; the initial-size hint is ignored.
 */
package com.renrilin.batcher;

public class RelativeSizedBatchFactory<T> implements IBatchFactory<T> {

    @Override
    public IBatch<T> create() {
        return new RelativeSizedBatch<T>();
    }

    @Override
    public IBatch<T> create(int initSize) {
        return create();
    }
}
