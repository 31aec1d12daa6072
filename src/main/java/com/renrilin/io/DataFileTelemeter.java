/*
 * Keeps per-name counters of opens, closes, reads, writes and cache events for data files and
 * writes them to the debug log. Each event method looks up or creates the name's stats through
 * get, which also bumps a call counter, then updates the counters while synchronized on that stats
 * object. Read, write and cache events log once the counter passes the configured interval and
 * then reset it. Close always logs and then drops the name from the map, so a later event starts
 * from zero.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.util.concurrent.ConcurrentHashMap;

@PropertyContainer
public class DataFileTelemeter implements IDataFileTelemeter {
    /**
     * Read once per instance in the constructor; it is the number of counted calls per name
     * between periodic log lines.
     */
    @Property(name = "c42.v1.manifest.stats.interval", defaultValue = "10000", requiresRestart = true)
    @PropertyDescription("How frequently we should log stats for a DataFile")
    private static final LongProperty LOG_INTERVAL = LongProperty.create();

    private static final Logger log = LoggerFactory.getLogger(DataFileTelemeter.class);

    /**
     * Keyed by the name passed to each event method; entries are created on first use and removed
     * on close.
     */
    private final ConcurrentHashMap<String, DataFileStats> statsByName = new ConcurrentHashMap<>();
    private final long logInterval;

    public DataFileTelemeter() {
        super();
        logInterval = LOG_INTERVAL.getValueAsPrimitive();
    }

    @Override
    public void open(final String name) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.open++;
        }
    }

    @Override
    public void close(final String name) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.close++;
            // Closing always logs the final totals, whatever the interval counter holds.
            logStats(st);
        }
        // Removed after logging, so reopening the same name starts every counter from zero.
        statsByName.remove(name);
    }

    @Override
    public void read(final String name, final long bytesRead) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.read++;
            st.readBytes += bytesRead;
            maybeLogStats(st);
        }
    }

    @Override
    public void write(final String name, final long bytesWritten) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.write++;
            st.writeBytes += bytesWritten;
            maybeLogStats(st);
        }
    }

    @Override
    public void logCacheHit(final String name) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.cacheHit++;
            maybeLogStats(st);
        }
    }

    @Override
    public void logCacheMiss(final String name) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.cacheMiss++;
            maybeLogStats(st);
        }
    }

    @Override
    public void logCacheStraddle(final String name) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.cacheStraddle++;
            maybeLogStats(st);
        }
    }

    @Override
    public void logCacheLoad(final String name) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.cacheLoad++;
            maybeLogStats(st);
        }
    }

    @Override
    public void logCacheWriteThrough(final String name) {
        DataFileStats st = get(name);
        synchronized(st) {
            st.cacheWriteThrough++;
            maybeLogStats(st);
        }
    }

    /**
     * Creates the entry on the first use of a name and counts the call, so every event, open and
     * close included, moves toward the next periodic log.
     */
    private DataFileStats get(final String name) {
        statsByName.computeIfAbsent(name, st -> new DataFileStats(st));

        DataFileStats st = statsByName.get(name);
        st.numStatsLogged++;
        return st;
    }

    /**
     * Strict greater-than: with the default interval of 10000, the 10001st counted call logs and
     * resets to 0, and the next log comes after another 10001 calls.
     */
    private void maybeLogStats(final DataFileStats st) {
        if (st.numStatsLogged > logInterval) {
            logStats(st);
            st.numStatsLogged = 0;
        }
    }

    private void logStats(final DataFileStats st) {
        log.debug("{}: open={}, close={}, read={}, readBytes={}, write={}, writeBytes={}, cacheHit={}, cacheMiss="
            + "{}, cacheStraddle={}, cacheLoad={}, cacheWriteThrough={}", st.descriptor, st.open, st.close, st.read,
            st.readBytes, st.write, st.writeBytes, st.cacheHit, st.cacheMiss, st.cacheStraddle, st.cacheLoad, st
                .cacheWriteThrough);
    }

    /**
     * Counter fields for one name; the event methods update them while synchronized on this
     * object.
     */
    static class DataFileStats {
        final String descriptor;
        long open = 0;
        long close = 0;
        long read = 0;
        long readBytes = 0;
        long write = 0;
        long writeBytes = 0;

        long cacheHit = 0;
        long cacheMiss = 0;
        long cacheStraddle = 0;
        long cacheLoad = 0;
        long cacheWriteThrough = 0;

        /**
         * Calls since the last periodic log line, not a count of log lines; maybeLogStats resets
         * it to 0.
         */
        long numStatsLogged = 0;

        DataFileStats(final String name) {
            this.descriptor = name;
        }
    }
}
