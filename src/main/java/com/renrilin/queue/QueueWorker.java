package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Class that listens for objects on a queue and performs some action on the object.
 * @param <T>
 */
public abstract class QueueWorker<T> extends Thread {
    private static final Logger log = LoggerFactory.getLogger(QueueWorker.class);

    protected final Queue<T> queue;
    private T item;

    /**
     * Constructor.
     * @param threadName
     * @param queue
     */
    public QueueWorker(String threadName, Queue<T> queue) {
        super(threadName);
        this.queue = queue;
    }

    /**
     * @return the work item being worked on. Object may be null if not in the middle of working.
     */
    public T getItem() {
        return item;
    }

    @Override
    public void run() {
        // The loop ends only once the queue is closed. A QueueStateException from a close is
        // logged, and then this check exits.
        while (!queue.isClosed()) {
            T obj = null;
            try {
                // Uses the queue's own monitor, so taking an item and recording it happen under
                // one lock. The wait inside removeFirst still releases it for adders.
                synchronized (queue) {
                    obj = queue.removeFirst();
                    item = obj;
                }
                if (obj != null) {
                    handle(obj);
                    // Cleared only after handle returns normally; if handle throws, the old item
                    // stays visible until the next take replaces it.
                    item = null;
                }
            } catch (Queue.QueueStateException e) {
                log.info("Problem with the queue state while trying to do work. msg={}", e.getMessage());
            } catch (Throwable e) {
                // Just making sure any unexpected exceptions do not kill the thread
                log.warn("Problem handling item in QueueWorker! {}, {}", e.getMessage(), this, e);
            }
        }
    }

    protected abstract void handle(T obj);
}
