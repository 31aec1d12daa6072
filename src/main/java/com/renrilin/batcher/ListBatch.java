/*
 * Collects batch items in an ArrayList, counting each item as one unit of batch size.
 */
package com.renrilin.batcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of IBatch, backed by an java ArrayList.
 *
 *
 * @param <T>
 */
public class ListBatch<T> implements IBatch<T> {
    private final List<T> batch;

    public ListBatch() {
        this.batch = new ArrayList<T>();
    }

    public ListBatch(int initSize) {
        this.batch = new ArrayList<T>(initSize);
    }

    @Override
    public void addItem(T item) {
        batch.add(item);
    }

    @Override
    public List<T> getBatchItems() {
        // Returns the backing list itself, so items added later also appear in it.
        return batch;
    }

    @Override
    public int size() {
        // Same as numItems: both count items.
        return batch.size();
    }

    @Override
    public int numItems() {
        return batch.size();
    }
}
