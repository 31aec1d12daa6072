package com.renrilin.utils;

import java.util.concurrent.locks.Lock;

/**
 * Wraps a Lock to provide semantics for its lifecycle to be tied to a scope using try-with-resources. Typical usage
 * looks like this:
 * <p>
 * <pre>
 * {@code
 *     private final Lock lock = new ReentrantLock();
 *     ...
 *     try (AcquiredLock l = new AcquiredLock(lock)) {
 *         // do work...
 *     }
 * }
 * </pre>
 */
public class AcquiredLock implements AutoCloseable {
    private final Lock underlyingLock;

    /**
     * Constructs an acquired lock instance and acquires the lock. Consider using try-with-resources for the lifecycle of
     * this (see {@link AcquiredLock}).
     * 
     * @param underlyingLock The lock to acquire.
     */
    public AcquiredLock(Lock underlyingLock) {
        this.underlyingLock = underlyingLock;
        // Blocks until the lock is held. If lock() throws, the constructor fails and close() is
        // never called, so nothing is unlocked.
        underlyingLock.lock();
    }

    @Override
    public void close() {
        // Call this once per instance, on the thread that acquired the lock; a ReentrantLock
        // throws IllegalMonitorStateException otherwise.
        underlyingLock.unlock();
    }
}
