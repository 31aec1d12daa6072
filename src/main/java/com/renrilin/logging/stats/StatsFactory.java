/*
 * Static builders that return each kind of stats entry typed as StatsEntry. They give callers
 * outside the package a way to create entries whose constructors are package-private. Each method
 * only forwards its arguments to the matching constructor. The timestamp is set when an entry is
 * built, but nothing is written until the caller invokes log() on it.
 */
package com.renrilin.logging.stats;

public class StatsFactory {
    public static StatsEntry buildLoginStat(boolean autoLogin, long duration) {
        return new LoginStatEntry(autoLogin, duration);
    }

    /**
     * Takes duration first while the constructor takes it last; the reordering happens here.
     */
    public static StatsEntry buildRestStat(long duration, String resource, String method, int resultCode) {
        return new RestStatEntry(resource, method, resultCode, duration);
    }

    public static StatsEntry buildSearchStat(String terms, long duration) {
        return new SearchStatEntry(terms, duration);
    }

    public static StatsEntry buildBackupStat(long guid, long numBytes, long numFiles, double rate,
                                             long archiveSize, String remoteAddr) {
        return new BackupStatEntry(guid, numBytes, numFiles, rate, archiveSize, remoteAddr);
    }

    /**
     * Arguments pass through in the same order, so the compiler does not catch a swap between two
     * of the long counts.
     */
    public static StatsEntry buildArchiveMaintenanceStat(long guid, ArchiveMaintenanceStatEntry.Status status,
                                                         long totalNumBlocks, long numBlocksCompacted,
                                                         long numBlocksCorrupted, long totalNumBytes,
                                                         long numBytesCompacted, long totalNumFiles, long numBadFiles,
                                                         long numVersionReductions, long duration) {
        return new ArchiveMaintenanceStatEntry(guid, status, totalNumBlocks, numBlocksCompacted, numBlocksCorrupted, totalNumBytes, numBytesCompacted, totalNumFiles, numBadFiles, numVersionReductions, duration);
    }

    public static StatsEntry buildLocatorServiceStat(long originatorGuid, String resourceType, long resourceUid,
                                                     Long result, long cacheCheckTimeMillis,
                                                     long askMasterTimeMillis, long peerSearchTimeMillis,
                                                     long overallSearchTimeMillis, boolean cacheCheckTimedOut,
                                                     boolean askMasterTimedOut, boolean peerSearchTimedOut) {
        // A null result yields an entry marked not found; the Millis suffixes exist only in these
        // parameter names.
        return new LocatorServiceStatsEntry(originatorGuid, resourceType, resourceUid, result, cacheCheckTimeMillis,
                askMasterTimeMillis, peerSearchTimeMillis, overallSearchTimeMillis, cacheCheckTimedOut,
                askMasterTimedOut, peerSearchTimedOut);
    }
}
