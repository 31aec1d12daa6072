package com.renrilin.batcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Timed based batching service, which holds items until either a max batch size or a max elapsed time has been reached.
 * It is intended that items added to this service be grouped into batches and
 * sent together after either:
 * maxBatchSize size or
 * intervalMS milliseconds.
 * <p/>
 * Does not persist any data.
 *
 *
 * @param <T>
 */
public class TimedBatcher<T> {
    private static final Logger log = LoggerFactory.getLogger(TimedBatcher.class);

    /**
     * Guarded by lock. It is swapped for a fresh batch whenever one is handed to the callback.
     */
    private IBatch<T> batch;
    private final Object lock = new Object();

    public static interface BatchCallback<T> {
        public void onBatchReady(IBatch<T> infos);
    }

    /**
     * Not final so setMaxBatchSize can change it. It is written only under lock.
     */
    private int maxBatchSize;

    private final int maxBatchNumItems;

    private final long intervalMS;

    private final int batchInitSize;
    private final IBatchFactory<T> factory;

    private final BatchCallback<T> callback;
    private final ScheduledExecutorService callbackExecutor;

    /**
     * Non-null exactly while a timer is pending for the current, non-empty batch.
     */
    private ScheduledFuture<?> currentBatchFuture;

    public TimedBatcher(int maxBatchSize, long intervalMS, ScheduledExecutorService callbackExecutor, BatchCallback<T> callback) {
        // Integer.MAX_VALUE effectively leaves only maxBatchSize as a limit.
        this(maxBatchSize, Integer.MAX_VALUE, intervalMS, new ListBatchFactory<T>(), callbackExecutor, callback);
    }

    public TimedBatcher(int maxBatchSize, int maxBatchNumItems, long intervalMS, IBatchFactory<T> factory,
                        ScheduledExecutorService callbackExecutor, BatchCallback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Must provide a callback");
        }
        this.factory = factory;
        this.currentBatchFuture = null;
        this.maxBatchSize = maxBatchSize;
        this.maxBatchNumItems = maxBatchNumItems;
        // For example, maxBatchSize 100 gives batches an initial capacity of 50.
        this.batchInitSize = this.maxBatchSize / 2;
        this.intervalMS = intervalMS;
        this.batch = factory.create(batchInitSize);
        this.callback = callback;
        this.callbackExecutor = callbackExecutor;
    }

    private class BatchTimer implements Runnable {
        @Override
        public void run() {
            // The callback runs outside the lock so a slow callback does not block add.
            IBatch<T> completedBatch = null;
            synchronized (lock) {
                // If we were interrupted and did nothing there's no need to create a new batch
                // or null out the future. We're only being interrupted when something else is already doing that.
                if (Thread.interrupted()) {
                    return;
                }

                // A batch whose size() is 0 is not sent. It is kept for further items.
                if (batch.size() > 0) {
                    completedBatch = batch;
                    batch = factory.create(batchInitSize);
                }

                currentBatchFuture = null;
            }

            if (completedBatch != null) {
                try {
                    callback.onBatchReady(completedBatch);
                } catch (Exception e) {
                    log.warn("Failed in BatchCallback's BatchTimer", e);
                    // Rethrown after logging so the executor or its future still records the
                    // failure.
                    throw e;
                }
            }
        }
    }

    public void add(T item) {
        synchronized (lock) {
            // The first item of a batch starts the interval, so the delay counts from that item
            // rather than from the last send.
            if (currentBatchFuture == null) {
                currentBatchFuture = callbackExecutor.schedule(new BatchTimer(), intervalMS, TimeUnit.MILLISECONDS);
            }
            batch.addItem(item);
            sendIfNecessary();
        }
    }

    private void sendIfNecessary() {
        // A null future means nothing was added since the last send, so there is nothing to flush.
        if (currentBatchFuture == null) {
            return;
        }

        // The batch is sent as soon as either limit is reached.
        if (batch.size() < maxBatchSize && batch.numItems() < maxBatchNumItems) {
            return;
        }

        log.debug("Batch is full, forcing completion of batch (canceling dispatcher with remaing delay of {} ms) " +
                "batch.size={}, maxBatchSize={}, batch.numItems={}, maxBatchNumItems={}",
                currentBatchFuture.getDelay(TimeUnit.MILLISECONDS), batch.size(), maxBatchSize, batch.numItems(), maxBatchNumItems);

        // We're skipping/canceling the timed interval
        currentBatchFuture.cancel(true);
        currentBatchFuture = null;

        // Let someone else invoke the callback rather than calling from here (within the synchronized block)
        final IBatch<T> completedBatch = batch;
        batch = factory.create(batchInitSize);

        // Invoke callback async using timer thread.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onBatchReady(completedBatch);
                } catch (Exception e) {
                    log.warn("Failed in BatchCallback's direct execute", e);
                    throw e;
                }
            }
        });
    }

    /**
     * Changes the maximum batch size, sending the current batch if it is now full.
     *
     * @param maxBatchSize
     */
    public void setMaxBatchSize(int maxBatchSize) {
        // A non-positive value throws IllegalArgumentException. Lowering the size below the
        // current batch size sends that batch immediately.
        Preconditions.checkArgument(maxBatchSize > 0);

        int previousSize;
        synchronized (lock) {
            previousSize = this.maxBatchSize;
            this.maxBatchSize = maxBatchSize;
            sendIfNecessary();
        }

        if (previousSize != maxBatchSize) {
            log.debug("Changed batch size from {} to {}.", previousSize, maxBatchSize);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[")
                .append("maxBatchSize=").append(maxBatchSize)
                .append(", maxBatchNumItems=").append(maxBatchNumItems)
                .append(", intervalMS=").append(intervalMS)
                .append(", batchInitSize=").append(batchInitSize)
                .append("]");
        return builder.toString();
    }
}
