/*
 * Batch that keeps its items in a RelativeSizedQueue, taking its size and item count from that
 * queue.
 */
package com.renrilin.batcher;

import com.renrilin.queue.RelativeSizedQueue;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class RelativeSizedBatch<T> implements IBatch<T> {

    private final RelativeSizedQueue<T> queue = new RelativeSizedQueue<>(new LinkedBlockingQueue<T>());

    @Override
    public void addItem(T item) {
        queue.add(item);
    }

    @Override
    public List<T> getBatchItems() {
        // An empty batch yields a new empty list; otherwise the queue's items are copied into a
        // new list, so the result does not change when items are added later.
        List<T> items = Lists.newArrayList();
        if (size() == 0) {
            return items;
        } else {
            return Lists.newArrayList(queue);
        }
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public int numItems() {
        return queue.numItems();
    }

}
