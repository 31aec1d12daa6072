/*
 * Records a search's duration together with its terms, written as the number followed by the terms
 * in single quotes.
 */
package com.renrilin.logging.stats;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

public class SearchStatEntry extends StatsEntry {
    @PropertyContainer
    private static class Config {
        @Property(name = "c42.logging.stats.search.enabled", defaultValue = LOGGING_INDIVIDUAL_STATS_ENABLED_DEFAULT, requiresRestart = false)
        @PropertyDescription("Whether or not to enable search stats")
        private static final BooleanProperty ENABLED_PROP = BooleanProperty.create();
    }

    private static String MSGID = "SEARCH";

    private final String terms;
    private final long duration;

    SearchStatEntry(String terms, long duration) {
        this.terms = terms;
        this.duration = duration;
    }

    @Override
    public String getMessageId() {
        return MSGID;
    }

    @Override
    public String getMessage() {
        // 15 is only a starting capacity; the builder grows for longer terms.
        StringBuilder builder = new StringBuilder(15);
        builder.append(duration);
        // Duration 120 with terms backup logs gives "120 'backup logs'". Quotes inside the terms
        // are not escaped, and null terms print as null.
        builder.append(" '");
        builder.append(terms);
        builder.append("'");
        return builder.toString();
    }

    @Override
    public boolean isEnabled() {
        return Config.ENABLED_PROP.getValue();
    }
}
