package com.renrilin.batcher;

import java.util.List;

/**
 * Batch implementations are not threadsafe.
 *
 *
 * @param <T>
 */
public interface IBatch<T> {
    /**
     * Not synchronized. TimedBatcher only calls it while holding its lock.
     */
    public void addItem(T item);

    public List<T> getBatchItems();

    /**
     * A measure of the size of a batch, in whatever metric the implementation uses 
     * (e.g. num of items, num of items and a bytecount, etc).  
     * This allows TimedBatcher users to choose entirely different, or even composite
     * metrics to define batch size - not just item count.
     * e.g. You might hold up to 500KB worth of messages, or 20 messages - whatever occurs first.
     * 
     * @return - the size of a batch, according to the metric used by the implementation
     */
    public int size();

    /**
     * Plain item count, which TimedBatcher limits separately from size().
     */
    public int numItems();
}
