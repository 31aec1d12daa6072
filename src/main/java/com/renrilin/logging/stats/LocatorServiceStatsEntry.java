/*
 * Describes one resource lookup: who asked, what was sought, whether a result came back, and how
 * long each search phase took and whether it timed out. The constructor derives the found flag
 * from the returned value. getMessage writes every field in a fixed order, behind the entry's own
 * switch. Unlike the other entries, its constructor is public.
 */
package com.renrilin.logging.stats;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

public class LocatorServiceStatsEntry extends StatsEntry {
    @PropertyContainer
    private static class Config {
        @Property(name = "c42.logging.stats.locatorService.enabled", defaultValue = LOGGING_INDIVIDUAL_STATS_ENABLED_DEFAULT, requiresRestart = false)
        @PropertyDescription("Whether or not to enable locator service stats")
        private static final BooleanProperty ENABLED_PROP = BooleanProperty.create();
    }

    private static String MSGID = "LOCATOR_SERVICE";

    private final long originatorGuid;
    private final String resourceType;
    private final long resourceUid;
    private final boolean found;
    private final Long result;
    private final long cacheCheckTime;
    private final long askMasterTime;
    private final long peerSearchTime;
    private final long overallSearchTime;
    private final boolean cacheCheckTimedOut;
    private final boolean askMasterTimedOut;
    private final boolean peerSearchTimedOut;

    /**
     * The returned guid may be null, which marks the lookup as not found rather than failing.
     */
    public LocatorServiceStatsEntry(long originatorGuid, String resourceType, long resourceUid, Long returnedGuid,
                                    long cacheCheckTime, long askMasterTime,
                                    long peerSearchTime, long overallSearchTime,
                                    boolean cacheCheckTimedOut, boolean askMasterTimedOut,
                                    boolean peerSearchTimedOut) {
        this.originatorGuid = originatorGuid;
        this.resourceType = resourceType;
        this.resourceUid = resourceUid;
        // found is derived rather than passed in, so it always agrees with whether result is null.
        this.found = (null != returnedGuid);
        this.result = returnedGuid;
        this.cacheCheckTime = cacheCheckTime;
        this.askMasterTime = askMasterTime;
        this.peerSearchTime = peerSearchTime;
        this.overallSearchTime = overallSearchTime;
        this.cacheCheckTimedOut = cacheCheckTimedOut;
        this.askMasterTimedOut = askMasterTimedOut;
        this.peerSearchTimedOut = peerSearchTimedOut;
    }

    @Override
    String getMessageId() {
        return MSGID;
    }

    @Override
    String getMessage() {
        // A miss prints found as false and result as "-", for example "5 type 9 false - ...". The
        // three timeout flags print as true or false at the end.
        return joiner.join(originatorGuid, resourceType, resourceUid, found, result, cacheCheckTime, askMasterTime, peerSearchTime, overallSearchTime, cacheCheckTimedOut, askMasterTimedOut, peerSearchTimedOut);
    }

    @Override
    boolean isEnabled() {
        return Config.ENABLED_PROP.getValue();
    }
}
