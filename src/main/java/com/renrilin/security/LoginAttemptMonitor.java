package com.renrilin.security;

import com.renrilin.utils.Time;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Counts failed logins per lower-cased key and blocks a key for the lockout time once it reaches
 * the maximum. All state is in memory, guarded by this object's lock.
 */
public class LoginAttemptMonitor implements ILoginMonitor {
    public static interface ILoginAttempt {
        boolean login();
    }

    @PropertyContainer
    public static final class Config {
        @Property(name = "c42.loginAttemptMonitor.enabled", defaultValue = "true", requiresRestart = false)
        @PropertyDescription("Whether or not the login monitor is enabled")
        public static final BooleanProperty ENABLED = BooleanProperty.create();

        @Property(name = "c42.loginAttemptMonitor.lockoutTimeInMinutes", defaultValue = "10",
                requiresRestart = false)
        @PropertyDescription("The time in minutes to block login attempts for")
        public static final TimeProperty LOCKOUT_TIME = TimeProperty.create(TimeUnit.MINUTES);

        @Property(name = "c42.loginAttemptMonitor.maxRetries", defaultValue = "10", requiresRestart = false)
        @PropertyDescription("The maximum number of login attempts before enabling the lockout")
        public static final IntProperty MAX_RETRIES = IntProperty.create();
    }

    /**
     * With nulls, the enabled flag, the maximum and the lockout time are read from Config on each
     * use, so changed properties apply without a restart.
     */
    public static LoginAttemptMonitor newUsingSystemProperties() {

        return new LoginAttemptMonitor(null, null, null);
    }

    @VisibleForTesting
    LoginAttemptMonitor(int maxRetries, int lockoutTimeInMinutes) {

        // Tests get a monitor that is always enabled and ignores the properties.
        this(true, maxRetries, lockoutTimeInMinutes);
    }

    private LoginAttemptMonitor(Boolean enabled, Integer maxRetries, Integer lockoutTimeInMinutes) {

        this.enabled = enabled;
        this.maxRetries = maxRetries;
        this.lockoutTimeInMinutes = lockoutTimeInMinutes;
    }

    //
    // Fields
    //
    private final Boolean enabled;
    private final Integer maxRetries;
    private final Integer lockoutTimeInMinutes;
    /**
     * Keys are lower-cased. An entry is created only on a failure. attemptLogin keeps it after a
     * success; only the deprecated loginSucceeded removes one.
     */
    private final Map<String, UsernameManager> map = new HashMap<>();

    public enum LoginAttemptResult {
        LOGIN_DISABLED, LOGIN_FAILED, LOGIN_SUCCEEDED
    }

    private UsernameManager createMonitoredKey(String key) {

        UsernameManager m = new UsernameManager(maxRetries, lockoutTimeInMinutes);
        m.username = key;
        map.put(key, m);
        return m;
    }

    /**
     * Attempts to check a login with the specified 'login attempt', but only
     * if the key is not blocked by the monitoring done by this type.
     *
     * @param key
     *            The key that represents the user that the login attempt is
     *            occurring for. This user will be monitored consistently, so
     *            all login attempts with the same key will be throttled to the
     *            configured restrictions.
     *
     * @param attempt
     *            The login attempt that should be performed, must not be null.
     *
     * @return The result of the attempt to login.
     */
    @Override
    public synchronized LoginAttemptResult attemptLogin(String key, ILoginAttempt attempt) {
        // When the monitor is disabled nothing is counted, and an exception from the attempt
        // passes straight out.
        if (!isMonitorEnabled()) {
            return attempt.login() ? LoginAttemptResult.LOGIN_SUCCEEDED : LoginAttemptResult.LOGIN_FAILED;

        }
        // Keys that differ only in case share one counter. A null key throws before the attempt
        // runs.
        String lowerCase = key.toLowerCase();
        UsernameManager m = map.get(lowerCase);
        if (null != m && m.isDisabled()) {
            return LoginAttemptResult.LOGIN_DISABLED;
        }

        // The lock is held during attempt.login(), so attempts for all keys run one at a time.
        boolean loginAttemptSuccess = false;
        try {
            // There are quite a few different things that can go wrong here,
            // like an exception from a CallOut, en experiencing a network issue
            // creating a server side session, or just a user who bobbled their
            // password, so we are going to wrap this a well.
            loginAttemptSuccess = attempt.login();
        }
        // Finally any errors that happen over here have to block too.
        finally {
            // This also runs when the attempt throws. The failure is counted and the exception
            // then leaves this method.
            if (!loginAttemptSuccess) {
                if (null == m) {
                    m = createMonitoredKey(lowerCase);
                }
                m.loginFailed();
            }
        }

        if (!loginAttemptSuccess) {
            return LoginAttemptResult.LOGIN_FAILED;
        }
        // On success, m is set only if the key failed before; this resets its count.
        if (null != m) {
            m.loginSucceeded();
        }

        return LoginAttemptResult.LOGIN_SUCCEEDED;
    }

    @Override
    public LoginAttemptResult attemptLogin(String type, int userUid, ILoginAttempt attempt) {
        // For example, type "web" and uid 42 give the key "web_42".
        return attemptLogin(type + "_" + Integer.toString(userUid), attempt);
    }

    /**
     * Notifies the monitor for this username that a login attempt for the user
     * has failed.
     *
     * @deprecated This method is deprecated in favor of attemptLogin
     *
     * @return <code>true</code> if the user is now disabled as a result.
     */
    @Deprecated
    public synchronized boolean loginFailed(String username) {
        if (!isMonitorEnabled()) {
            return false;
        }
        String lowerCase = username.toLowerCase();
        UsernameManager m = map.get(lowerCase);
        if (null == m) {
            m = new UsernameManager(maxRetries, lockoutTimeInMinutes);
            m.username = lowerCase;
            map.put(lowerCase, m);
        }
        // Returns true both when this failure reaches the maximum and when the key was already
        // locked.
        return m.loginFailed();
    }

    /**
     * Notifies the monitor for this username that a login attempt for the user
     * has succeeded.
     *
     * @deprecated This method is deprecated in favor of attemptLogin
     */
    @Deprecated
    public synchronized void loginSucceeded(String username) {
        // Unlike the other methods, this ignores whether the monitor is enabled.
        String lowerCase = username.toLowerCase();
        UsernameManager m = map.get(lowerCase);
        if (m == null) {
            return;
        }
        m.loginSucceeded();
        map.remove(lowerCase);
    }

    /**
     * Returns true if this username is disabled.
     *
     * @deprecated This method is deprecated in favor of attemptLogin
     */
    @Deprecated
    public synchronized boolean isDisabled(String username) {
        if (!isMonitorEnabled()) {
            return false;
        }
        String lowerCase = username.toLowerCase();
        UsernameManager m = map.get(lowerCase);
        if (m == null) {
            return false;
        }
        return m.isDisabled();
    }

    /**
     * Returns true if this login monitor should actively disable users. This
     * setting is sourced from either an explicit setting provided in the
     * constructor, or from a property if it was not set.
     *
     */
    private boolean isMonitorEnabled() {
        // An explicit flag wins; otherwise the property is read on every call.
        if (enabled != null) {
            return enabled;
        } else {
            return Config.ENABLED.getValueAsPrimitive();
        }
    }

    /**
     * Failure state of one key. The lockout runs from the failure that reached the maximum.
     */
    private static class UsernameManager {
        private String username;
        private int failedLoginAttempts = 0;
        private long lastFailedLogin = 0;
        private final Integer maxRetries;
        private final Integer lockoutTimeInMinutes;

        UsernameManager(Integer maxRetries, Integer lockoutTimeInMinutes) {
            this.maxRetries = maxRetries;
            this.lockoutTimeInMinutes = lockoutTimeInMinutes;
        }

        boolean isDisabled() {

            assert failedLoginAttempts <= getMaxRetries();
            if (failedLoginAttempts >= getMaxRetries()) {
                // Minutes to milliseconds: 10 minutes give 600,000 ms.
                long millisToDisable = getLockoutTimeInMinutes() * 60 * 1000L;
                // A negative lockout time keeps the key locked with no expiry.
                if (millisToDisable < 0) {
                    return true;
                }

                if (Time.getNowInMillis() < lastFailedLogin + millisToDisable) {
                    return true;
                } else {
                    // Once the lockout has passed, the count starts again from zero.
                    reset();
                }
            }
            return false;
        }

        boolean loginFailed() {

            // Failures while locked neither count nor move the lockout start.
            if (isDisabled()) {
                return true;
            }
            if (failedLoginAttempts < getMaxRetries()) {
                failedLoginAttempts++;
                if (failedLoginAttempts == getMaxRetries()) {
                    // Only the failure that reaches the maximum stamps the time. With a maximum of
                    // 10 and a lockout of 10, the tenth failure at T locks the key until T +
                    // 600,000 ms.
                    lastFailedLogin = Time.getNowInMillis();
                    return true;
                }
            }

            return false;
        }

        void loginSucceeded() {
            // A success during a lockout does not clear it.
            if (!isDisabled()) {
                reset();
            }
        }

        void reset() {

            failedLoginAttempts = 0;
            lastFailedLogin = 0;
        }

        int getMaxRetries() {

            if (maxRetries != null) {
                return maxRetries;
            } else {
                return Config.MAX_RETRIES.getValueAsPrimitive();
            }
        }

        int getLockoutTimeInMinutes() {

            if (lockoutTimeInMinutes != null) {
                return lockoutTimeInMinutes;
            } else {
                // Fractions of a minute are dropped by intValue.
                return Config.LOCKOUT_TIME.getValue(TimeUnit.MINUTES).intValue();
            }
        }

        @Override
        public String toString() {
            return "UsernameManager [username=" + username + ", failedLoginAttempts=" + failedLoginAttempts
                    + ", lastFailedLogin=" + lastFailedLogin + ", maxRetries=" + maxRetries + ", lockoutTimeInMinutes="
                    + lockoutTimeInMinutes + "]";
        }
    }
}
