/*
 * Tracks amounts read and written through two Counter instances built with the same interval and
 * averaging settings, and keeps read and write rate limits that this class only stores. Callers
 * pass the timestamp for each add, and getTotalStats reports both current counts.
 */
package com.renrilin.net;

import com.renrilin.utils.Counter;

public class IOCounter {
    private static final long RATE_INTERVAL = 1_000;
    private static final int NUM_FOR_AVERAGE = 10;

    private final Counter readCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
    private final Counter writeCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

    /**
     * Both limits default to 0; nothing in this class reads them, so how 0 is treated is up to the
     * callers.
     */
    private long writeRateLimit = 0L;

    private long readRateLimit = 0L;

    public long getReadRateLimit() {
        return readRateLimit;
    }

    public void setReadRateLimit(long readRateLimit) {
        this.readRateLimit = readRateLimit;
    }

    public long getWriteRateLimit() {
        return writeRateLimit;
    }

    public void setWriteRateLimit(long writeRateLimit) {
        this.writeRateLimit = writeRateLimit;
    }

    public Counter getReadCounter() {
        return readCounter;
    }

    public Counter getWriteCounter() {
        return writeCounter;
    }

    /**
     * now is passed to the Counter unchanged, so the caller decides which clock is used.
     */
    public void addRead(long num, long now) {
        readCounter.add(num, now);
    }

    public void addWrite(long num, long now) {
        writeCounter.add(num, now);
    }

    public String getTotalStats() {
        // The format is "total:<read>:<write>", for example "total:10:4".
        return "total" + ":" + readCounter.currentCount() + ":" + writeCounter.currentCount();
    }

    @Override
    public String toString() {
        return getTotalStats();
    }
}
