package com.renrilin.jna.libc;

import com.renrilin.jna.pool.IResettableObject;
import com.renrilin.jna.pool.ResettableObjectPool;

/**
 * Pools the stat64 structures of lstat64() calls, as {@link com.renrilin.jna.pool.ByReferencePool} pools its
 * pointers: check one out with {@link #getStat()} in a try-with-resources, closing it clears it and gives it back.
 */
public class DarwinObjectPool {
    private static final int EXPECTED_CONCURRENT_STATS = 64;

    private static final ResettableObjectPool<StatWrapper> statPool =
        new ResettableObjectPool<>("DarwinStatPool", EXPECTED_CONCURRENT_STATS, StatWrapper::new);

    private DarwinObjectPool() {
    }

    public static StatWrapper getStat() {
        return statPool.checkoutObject();
    }

    public static class StatWrapper extends DarwinLibc.stat64 implements IResettableObject {
        private final ResettableObjectPool<StatWrapper> pool;

        /**
         * A wrapper built this way has no pool, and close() only clears it.
         */
        public StatWrapper() {
            this.pool = null;
        }

        public StatWrapper(final ResettableObjectPool<StatWrapper> pool) {
            this.pool = pool;
        }

        @Override
        public void close() {
            // clear() zeroes the native memory and read() copies those zeros into the fields, so
            // the next borrower starts with no data from the previous call.
            clear();
            read();
            if (pool != null) {
                pool.releaseObject(this);
            }
        }
    }
}
