/*
 * Records the outcome of one archive maintenance run as a stats entry. The constructor stores the
 * counts, getMessage joins them in a fixed order, and isEnabled gates logging on this entry type's
 * own switch. Whether and how the line is actually written is decided by the base class's log().
 */
package com.renrilin.logging.stats;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

public class ArchiveMaintenanceStatEntry extends StatsEntry {
    @PropertyContainer
    private static class Config {
        /**
         * This switch is read through getValue on every isEnabled call, and requiresRestart is
         * false.
         */
        @Property(name = "c42.logging.stats.archive.corruption.enabled", defaultValue = LOGGING_INDIVIDUAL_STATS_ENABLED_DEFAULT, requiresRestart = false)
        @PropertyDescription("Whether or not to enable archive maintenance stats")
        private static final BooleanProperty ENABLED_PROP = BooleanProperty.create();
    }

    private static String MSGID = "ARCHIVEMAINTENANCE";

    private final long guid;
    private final Status status;
    private final long totalNumBlocks;
    private final long numBlocksCompacted;
    private final long numBlocksCorrupted;
    private final long totalNumBytes;
    private final long numBytesCompacted;
    private final long totalNumFiles;
    private final long numBadFiles;
    private final long numVersionReductions;
    private final long duration;

    public enum Status {
        SUCCESS("S"),
        FAILURE("F"),
        INTERRUPTED("I");

        private String code;

        Status(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * All eleven values are positional and ten of them are longs, so swapping two of them still
     * compiles. The order here is the order getMessage writes them.
     */
    ArchiveMaintenanceStatEntry(long guid, Status status, long totalNumBlocks, long numBlocksCompacted, long numBlocksCorrupted,
                                long totalNumBytes, long numBytesCompacted, long totalNumFiles, long numBadFiles,
                                long numVersionReductions, long duration) {
        this.guid = guid;
        this.status = status;
        this.totalNumBlocks = totalNumBlocks;
        this.numBlocksCompacted = numBlocksCompacted;
        this.numBlocksCorrupted = numBlocksCorrupted;
        this.totalNumBytes = totalNumBytes;
        this.numBytesCompacted = numBytesCompacted;
        this.totalNumFiles = totalNumFiles;
        this.numBadFiles = numBadFiles;
        this.numVersionReductions = numVersionReductions;
        this.duration = duration;
    }

    @Override
    public String getMessageId() {
        return MSGID;
    }

    @Override
    public String getMessage() {
        // Fields are separated by single spaces. For example, a successful run with guid 7 and
        // block counts 100, 10 and 2 begins "7 S 100 10 2". A null status prints as "-".
        return joiner.join(guid, status, totalNumBlocks, numBlocksCompacted, numBlocksCorrupted,
                totalNumBytes, numBytesCompacted, totalNumFiles, numBadFiles, numVersionReductions, duration);
    }

    @Override
    public boolean isEnabled() {
        return Config.ENABLED_PROP.getValue();
    }
}
