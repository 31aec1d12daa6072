/*
 * Base for every stats line. It stamps the creation time, and declares the id, message and
 * per-type switch that subclasses supply. log() writes the entry through the shared stats logger
 * only when both the global switch and the subclass switch are on. Formatting is done by a single
 * shared layout instance at INFO level.
 */
package com.renrilin.logging.stats;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.base.Joiner;

import org.apache.logging.log4j.Level;

public abstract class StatsEntry {
    private static final Logger log = LoggerFactory.getCustomLogger().getStatsLogger();
    private static final C42StatsFormat statsLayout = new C42StatsFormat();
    /**
     * Subclasses join fields with single spaces and write any null field as "-".
     */
    protected static final Joiner joiner = Joiner.on(" ").useForNull("-");

    @PropertyContainer
    private static class Config {
        @Property(name = "c42.logging.stats.enabled", defaultValue = "true", requiresRestart = false)
        @PropertyDescription("Whether or not to enable stats logging")
        private static final BooleanProperty LOGGING_STATS_ENABLED = BooleanProperty.create();
    }

    private final long timestamp;

    /**
     * This must stay a compile-time constant because subclasses use it inside annotations.
     */
    protected static final String LOGGING_INDIVIDUAL_STATS_ENABLED_DEFAULT = "true";

    StatsEntry() {
        // The time is taken when the entry is built, not when log() runs.
        this.timestamp = Time.getNowInMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * These abstract methods are package-private, so only classes in this package can implement
     * them, and every concrete entry must live here.
     */
    abstract String getMessageId();

    abstract String getMessage();

    public String getProcessId() {
        return null;
    }

    abstract boolean isEnabled();

    // both the global switch and the entry's own switch must be on
    private boolean isLoggingEnabled() {
        if (!Config.LOGGING_STATS_ENABLED.getValue()) {
            return false;
        }
        return isEnabled();
    }

    /**
     * Nothing is formatted when either switch is off.
     */
    public void log() {
        if (!isLoggingEnabled()) {
            return;
        }
        log.info(statsLayout.format(this, Level.INFO));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StatsEntry [timestamp=");
        builder.append(timestamp);
        builder.append(", getTimestamp()=");
        builder.append(getTimestamp());
        builder.append(", getMessageId()=");
        builder.append(getMessageId());
        builder.append(", getMessage()=");
        builder.append(getMessage());
        builder.append(", getProcessId()=");
        builder.append(getProcessId());
        builder.append(", isEnabled()=");
        builder.append(isEnabled());
        builder.append("]");
        return builder.toString();
    }
}
