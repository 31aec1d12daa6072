/*
 * Wraps a BlockingQueue and keeps a weighted total of its contents: an element implementing ISized
 * counts as its size(), and any other element counts as one. Each insert and remove path updates
 * actualSize under this object's monitor. The blocking waits in put, take and timed offer/poll run
 * outside that monitor, so synchronized calls from other threads can proceed while one caller
 * waits. size() and isEmpty() report the weighted total, and numItems() reports the element count.
 * Read-only calls go straight to the wrapped queue, and the bulk and draining methods throw
 * NotImplementedException.
 */
package com.renrilin.queue;

import com.renrilin.utils.LangUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Wrapper for a blocking queue that will also keep track of the size of objects being inserted into it. This class is
 * thread safe.
 */
public class RelativeSizedQueue<T> implements BlockingQueue<T> {

    private static final String NOT_IMPLEMENTED = "Not supported by this Queue implementation.";

    /**
     * Weighted total, not an element count: an ISized element of size 5 plus one plain element
     * give 6, while numItems() returns 2. It is read and written only under this object's monitor.
     */
    private int actualSize = 0;
    private final BlockingQueue<T> queue;

    /**
     * @param queue
     */
    public RelativeSizedQueue(BlockingQueue<T> queue) {
        this.queue = queue;
    }

    private void increaseSize(T e) {
        if (e instanceof ISized) {
            this.actualSize += ((ISized) e).size();
        } else {
            this.actualSize++;
        }
    }

    private void decreaseSize(T e) {
        // Once the total is zero, removals leave it at zero rather than making it negative.
        if (this.actualSize == 0) {
            return;
        }
        if (e instanceof ISized) {
            // The difference goes through LangUtils.boundMin with 0, so removing a size-5 element
            // when the total is 3 does not leave -2.
            this.actualSize = LangUtils.boundMin(this.actualSize - ((ISized) e).size(), 0);
        } else {
            this.actualSize--;
        }
    }

    @Override
    public synchronized boolean add(T e) {
        boolean success = this.queue.add(e);
        // The total changes only after the wrapped queue accepts the element; a full bounded queue
        // makes add throw first, which leaves the total unchanged.
        if (success) {
            increaseSize(e);
        }
        return success;
    }

    @Override
    public synchronized void clear() {
        this.queue.clear();
        this.actualSize = 0;
    }

    @Override
    public boolean offer(T e, long timeout, TimeUnit unit) throws InterruptedException {
        boolean success = false;
        // The element is counted before the offer may block, so size() already includes it while
        // the caller waits. The finally block removes it again if the offer times out, is
        // interrupted or throws.
        synchronized (this) {
            increaseSize(e);
        }
        try {
            success = this.queue.offer(e, timeout, unit);
        } finally {
            if (!success) {
                synchronized (this) {
                    decreaseSize(e);
                }
            }
        }
        return success;
    }

    @Override
    public synchronized boolean offer(T e) {
        boolean success = this.queue.offer(e);
        if (success) {
            increaseSize(e);
        }
        return success;
    }

    @Override
    public synchronized T poll() {
        T r = this.queue.poll();
        if (r != null) {
            decreaseSize(r);
        }
        return r;
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        // The wait runs without the monitor, and only the count update is synchronized. A null
        // result means the timeout passed, and the total is left unchanged.
        T r = this.queue.poll(timeout, unit);
        if (r != null) {
            synchronized (this) {
                decreaseSize(r);
            }
        }
        return r;
    }

    @Override
    public void put(T e) throws InterruptedException {
        boolean success = false;
        // Put reserves and rolls back the count in the same way as the timed offer: the element is
        // counted before put blocks and uncounted if put does not complete.
        synchronized (this) {
            increaseSize(e);
        }
        try {
            this.queue.put(e);
            success = true;
        } catch (InterruptedException ex) {
            throw ex;
        } finally {
            if (!success) {
                synchronized (this) {
                    decreaseSize(e);
                }
            }
        }
    }

    @Override
    public T take() throws InterruptedException {
        // take never returns null, so the total is always decreased here.
        T r = this.queue.take();
        synchronized (this) {
            decreaseSize(r);
        }
        return r;
    }

    @Override
    public synchronized T remove() {
        // On an empty queue, remove() throws NoSuchElementException, which leaves the total
        // untouched.
        T r = this.queue.remove();
        if (r != null) {
            decreaseSize(r);
        }
        return r;
    }

    @Override
    public synchronized int size() {
        // Because this is the weighted total, it can exceed both numItems() and the wrapped
        // queue's capacity.
        return this.actualSize;
    }

    @Override
    public T element() {
        return this.queue.element();
    }

    @Override
    public T peek() {
        return this.queue.peek();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return this.queue.containsAll(c);
    }

    @Override
    public synchronized boolean isEmpty() {
        // Emptiness follows the weighted total: a queue holding only elements whose size() is 0
        // reports empty.
        return size() == 0;
    }

    @Override
    public Iterator<T> iterator() {
        return this.queue.iterator();
    }

    @Override
    public Object[] toArray() {
        return this.queue.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return this.queue.toArray(a);
    }

    @Override
    public boolean contains(Object o) {
        return this.queue.contains(o);
    }

    @Override
    public int remainingCapacity() {
        return this.queue.remainingCapacity();
    }

    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        throw new NotImplementedException(NOT_IMPLEMENTED);
    }

    @Override
    public int drainTo(Collection<? super T> c) {
        throw new NotImplementedException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        throw new NotImplementedException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean remove(Object o) {
        throw new NotImplementedException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new NotImplementedException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new NotImplementedException(NOT_IMPLEMENTED);
    }

    public int numItems() {
        // Unweighted element count, taken from the wrapped queue itself.
        return this.queue.size();
    }

}
