/*
 * Unbounded pool that reuses released objects last-in first-out and creates new ones through the
 * supplier. The supplier receives the pool itself, so each object can release itself back into it.
 * allObjects records every object ever created and availableObjects only the released ones, and
 * both are touched only under the instance lock.
 */
package com.renrilin.jna.pool;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;

public class ResettableObjectPool<T extends IResettableObject> {
    @GuardedBy("this") private final List<T> allObjects = new ArrayList<>();
    @GuardedBy("this") private final Stack<T> availableObjects = new Stack<>();
    /**
     * Threshold for the next growth warning; it doubles each time the created count reaches it.
     * With 64, the 65th creation raises it to 128 and logs, and the next warning comes on the
     * 129th. An initialSize of 0 stays 0 after doubling, so every creation logs.
     */
    private int nextLogWarningCount;
    private final Function<ResettableObjectPool<T>, T> supplier;

    private static final Logger log = LoggerFactory.getLogger(ResettableObjectPool.class);

    private final String poolName;

    public ResettableObjectPool(String poolName, int initialSize, Function<ResettableObjectPool<T>, T> supplier) {
        this.poolName = poolName;
        this.nextLogWarningCount = initialSize;
        this.supplier = supplier;
    }

    public synchronized T checkoutObject() {
        if (availableObjects.size() > 0) {
            return availableObjects.pop();
        }
        if (allObjects.size() >= nextLogWarningCount) {
            nextLogWarningCount *= 2;
            log.warn("Increased size for {} to {}", poolName, nextLogWarningCount);
        }
        final T object = supplier.apply(this);
        allObjects.add(object);
        return object;
    }

    public synchronized void releaseObject(final T object) {
        availableObjects.add(object);
    }

    public synchronized int getLogWarningCount() {
        return nextLogWarningCount;
    }

    public synchronized List<T> getAllObjects() {
        return new ArrayList<>(allObjects);
    }

    public void clear() {
        clear(null);
    }

    /**
     * Runs cleanupFunc on every created object, including ones still checked out, then forgets all
     * of them.
     */
    public synchronized void clear(Consumer<T> cleanupFunc) {
        if (cleanupFunc != null) {
            for (T obj : allObjects) {
                cleanupFunc.accept(obj);
            }
        }
        allObjects.clear();
        availableObjects.clear();
    }
}
