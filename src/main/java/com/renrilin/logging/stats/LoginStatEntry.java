/*
 * Records how long a login took. Automatic logins use one message id and full logins another, so
 * the two kinds can be told apart in the stats output.
 */
package com.renrilin.logging.stats;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

class LoginStatEntry extends StatsEntry {
    @PropertyContainer
    private static class Config {
        @Property(name = "c42.logging.stats.login.enabled", defaultValue = LOGGING_INDIVIDUAL_STATS_ENABLED_DEFAULT, requiresRestart = false)
        @PropertyDescription("Whether or not to enable login stats")
        private static final BooleanProperty ENABLED_PROP = BooleanProperty.create();
    }

    private static String AUTO_MSGID = "LOGINAUTO";

    private static String FULL_MSGID = "LOGIN";

    private final boolean autoLogin;
    private final long duration;

    LoginStatEntry(boolean autoLogin, long duration) {
        this.autoLogin = autoLogin;
        this.duration = duration;
    }

    @Override
    public String getMessageId() {
        // true gives LOGINAUTO and false gives LOGIN; the duration alone is the whole message.
        return autoLogin ? AUTO_MSGID : FULL_MSGID;
    }

    @Override
    public String getMessage() {
        // Only the number is written; for example, 250 becomes "250", with no other fields.
        return Long.toString(duration);
    }

    @Override
    public boolean isEnabled() {
        return Config.ENABLED_PROP.getValue();
    }
}
