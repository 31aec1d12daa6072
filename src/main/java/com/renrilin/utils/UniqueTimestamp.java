/*
 * Returns strictly increasing millisecond values, adding one whenever the clock has not moved past
 * the last one.
 */
package com.renrilin.utils;

public class UniqueTimestamp {

    private long lastTimestamp;

    public synchronized long getNextTimestamp() {
        long ts = System.currentTimeMillis();
        if (ts > lastTimestamp) {
            lastTimestamp = ts;
        } else {
            lastTimestamp += 1;
        }
        return lastTimestamp;
    }
}
