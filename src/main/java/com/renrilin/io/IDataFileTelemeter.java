/*
 * Events a data-file user reports by name: open and close, byte counts for reads and writes, and
 * cache outcomes.
 */
package com.renrilin.io;

public interface IDataFileTelemeter {
    void open(String name);

    void close(String name);

    void read(String name, long bytesRead);

    void write(String name, long bytesWritten);

    void logCacheHit(String name);

    void logCacheMiss(String name);

    void logCacheStraddle(String name);

    void logCacheLoad(String name);

    void logCacheWriteThrough(String name);
}
