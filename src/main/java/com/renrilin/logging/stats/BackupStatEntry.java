/*
 * Captures one backup transfer's totals and renders them as a single space-separated line, with
 * the rate fixed to two decimals. Logging is gated on this entry type's own switch.
 */
package com.renrilin.logging.stats;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.text.DecimalFormat;

public class BackupStatEntry extends StatsEntry {
    @PropertyContainer
    private static class Config {
        @Property(name = "c42.logging.stats.backup.enabled", defaultValue = LOGGING_INDIVIDUAL_STATS_ENABLED_DEFAULT, requiresRestart = false)
        @PropertyDescription("Whether or not to enable backup stats")
        private static final BooleanProperty ENABLED_PROP = BooleanProperty.create();
    }

    private static String MSGID = "BACKUP";

    private final long guid;
    private final long numBytes;
    private final long numFiles;
    private final double rate;
    private final long archiveSize;
    private final String remoteAddr;

    /**
     * Values are stored as given, and none are checked or normalized here.
     */
    BackupStatEntry(long guid, long numBytes, long numFiles, double rate, long archiveSize, String remoteAddr) {
        this.guid = guid;
        this.numBytes = numBytes;
        this.numFiles = numFiles;
        this.rate = rate;
        this.archiveSize = archiveSize;
        this.remoteAddr = remoteAddr;
    }

    @Override
    public String getMessageId() {
        return MSGID;
    }

    @Override
    public String getMessage() {
        // The rate is formatted on each call with the pattern 0.00, so 2.5 prints as "2.50" and
        // 3.14159 as "3.14". A null remoteAddr prints as "-".
        return joiner.join(guid, numBytes, numFiles, new DecimalFormat("0.00").format(rate), archiveSize, remoteAddr);
    }

    @Override
    public boolean isEnabled() {
        return Config.ENABLED_PROP.getValue();
    }
}
