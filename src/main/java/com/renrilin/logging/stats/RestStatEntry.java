/*
 * Times one REST call and lets it be silenced either for all REST stats or for a single resource.
 * The resource is also reported as the process id, so it travels beside the message instead of
 * inside it.
 */
package com.renrilin.logging.stats;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

public class RestStatEntry extends StatsEntry {
    @PropertyContainer
    private static class Config {
        @Property(name = "c42.logging.stats.rest.enabled", defaultValue = LOGGING_INDIVIDUAL_STATS_ENABLED_DEFAULT, requiresRestart = false)
        @PropertyDescription("Whether or not to enable REST stats")
        private static final BooleanProperty ENABLED_PROP = BooleanProperty.create();
    }

    private static String MSGID = "REST";

    private final String resource;
    private final String method;
    private final int resultCode;
    private final long duration;

    // per-resource switch, named after the global REST property plus the resource
    private final BooleanProperty enabledResourceProp;

    RestStatEntry(String resource, String method, int resultCode, long duration) {
        this.resource = resource;
        this.method = method;
        this.resultCode = resultCode;
        this.duration = duration;
        // For resource "Users" this builds the class switch's name followed by ".users". A null
        // resource throws here.
        final String propertyName = Config.ENABLED_PROP.getPropertyName() + "." + this.resource.toLowerCase();
        // A new property is created for each entry, with a default of true.
        enabledResourceProp = new BooleanProperty(propertyName, true);
    }

    @Override
    public String getMessageId() {
        return MSGID;
    }

    @Override
    public String getMessage() {
        return joiner.join(method, resultCode, duration);
    }

    @Override
    public String getProcessId() {
        return resource;
    }

    @Override
    public boolean isEnabled() {
        // Both switches must be on. The class-wide one is checked first, and either being off
        // makes log() skip the entry.
        return Config.ENABLED_PROP.getValue() && enabledResourceProp.getValue();
    }
}
