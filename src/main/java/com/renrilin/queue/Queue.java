package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An expandable, thread-safe queue.
 */
@Deprecated
public class Queue<T> {
    private static final Logger log = LoggerFactory.getLogger(Queue.class);

    private final LinkedList<T> list = new LinkedList<T>();

    private boolean closed;

    /**
     * @param obj - object to add to queue.
     */
    public synchronized void add(T obj) {
        add(obj, false);
    }

    /**
     * @param obj - object to add to queue.
     * @param first - true if this object is first in line.
     */
    public synchronized void add(T obj, boolean first) {
        // A closed queue drops new objects rather than throwing.
        if (closed) {
            log.debug("Attempt to add object {} to queue while closed. Ignoring.", obj);
            return;
        }
        if (first) {
            // Puts the object ahead of every waiting item.
            list.addFirst(obj);
        } else {
            list.add(obj);
        }
        // One new item can satisfy only one waiter, so a single notify is enough.
        this.notify();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized boolean remove(T obj) {
        boolean removed = list.remove(obj);
        // Notifies even when nothing was removed; a woken removeFirst then returns null and its
        // caller asks again.
        this.notify();
        return removed;
    }

    public synchronized boolean contains(T obj) {
        return list.contains(obj);
    }

    public synchronized List<T> getCopy() {
        return new ArrayList<T>(list);
    }

    public synchronized List<T> getCopy(int num) {
        // Clamps to the current size; for example, num 10 with 3 queued items returns all 3.
        int toIndex = Math.min(num, list.size());
        return new ArrayList<T>(list.subList(0, toIndex));
    }

    /**
     * Closes the queue and clears its contents.
     */
    public synchronized void closeQueue() {
        closed = true;
        list.clear();
        // Wakes every waiter. Each returns null, and its next removeFirst call throws
        // QueueStateException.
        this.notifyAll();
    }

    public synchronized void restartQueue() throws QueueStateException {
        // Only a closed queue can be restarted, and it starts again empty because closing cleared
        // it.
        if (!closed) {
            throw new QueueStateException("The queue is already started, cannot restart");
        }
        closed = false;
        this.notifyAll();
    }

    /**
     * @return the object at the front of the queue. If empty, waits for a notification and returns null.
     */
    public synchronized T removeFirst() throws QueueStateException {
        if (isClosed()) {
            throw new QueueStateException("Queue closed while trying to remove item");
        }
        T obj = (list.size() > 0 ? list.removeFirst() : null);
        if (obj == null) {
            try {
                // Waiting releases the lock so other threads can add. After waking this still
                // returns null, so callers must loop.
                this.wait();
            } catch (InterruptedException e) {
                // Clears the interrupt status, so an interrupt only ends this wait.
                Thread.interrupted();
            }
        }
        return obj;
    }

    /**
     * @return the size of this queue.
     */
    public int size() {
        return list.size();
    }

    public static final class QueueStateException extends RuntimeException {

        private static final long serialVersionUID = -1L;

        public QueueStateException(String message, Throwable cause) {
            super(message, cause);
        }

        public QueueStateException(String message) {
            super(message);
        }
    }
}
