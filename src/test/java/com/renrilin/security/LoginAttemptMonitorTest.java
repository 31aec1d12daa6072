/*
 * Tests LoginAttemptMonitor, which runs a supplied check for a key and counts failures per key.
 * After the configured number of failures, the key is locked for the configured minutes, and
 * during that time the check is not run at all. The shared attempts counter records how often a
 * check actually ran, which is how a refused login is told apart from a failed one. Keys match
 * ignoring case, a success clears the count, a throwing check counts as a failure, and system
 * properties set the limit or switch the monitor off.
 */
package com.renrilin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renrilin.security.LoginAttemptMonitor.LoginAttemptResult;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LoginAttemptMonitorTest {

    /**
     * Counts real invocations of the check; JUnit's default per-method lifecycle gives each test a
     * fresh counter.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    /**
     * Wraps a fixed outcome as the check so that every run is counted before its result is
     * returned.
     */
    private LoginAttemptResult login(LoginAttemptMonitor monitor, String key, boolean good) {
        return monitor.attemptLogin(key, () -> {
            attempts.incrementAndGet();
            return good;
        });
    }

    @Test
    void locksOutAfterConfiguredFailures() {
        // Allows three failures, then locks the key for ten minutes.
        LoginAttemptMonitor monitor = new LoginAttemptMonitor(3, 10);
        for (int i = 0; i < 3; i++) {
            // "Alice" here and "alice" below share one count, so keys compare ignoring case.
            assertEquals(LoginAttemptResult.LOGIN_FAILED, login(monitor, "Alice", false));
        }
        // locked for the lockout time: even the right password is not tried
        assertEquals(LoginAttemptResult.LOGIN_DISABLED, login(monitor, "alice", true));
        // Three runs for four attempts confirms that the locked attempt never ran its check.
        assertEquals(3, attempts.get());
        // The lockout is per key, so another user is unaffected.
        assertEquals(LoginAttemptResult.LOGIN_SUCCEEDED, login(monitor, "bob", true));
        assertEquals(LoginAttemptResult.LOGIN_SUCCEEDED, monitor.attemptLogin("web", 7, () -> true));
    }

    @Test
    void successResetsFailuresAndLockoutEnds() {
        LoginAttemptMonitor monitor = new LoginAttemptMonitor(3, 10);
        login(monitor, "carol", false);
        login(monitor, "carol", false);
        // The success clears carol's two failures, so two more failures still leave the next
        // attempt allowed; without the reset that would be four failures and a lockout.
        assertEquals(LoginAttemptResult.LOGIN_SUCCEEDED, login(monitor, "carol", true));
        login(monitor, "carol", false);
        login(monitor, "carol", false);
        assertEquals(LoginAttemptResult.LOGIN_SUCCEEDED, login(monitor, "carol", true));

        // a lockout time of 0 minutes has already passed at the next attempt
        LoginAttemptMonitor noLockout = new LoginAttemptMonitor(2, 0);
        // Two failures reach the limit of 2, but a zero-minute lockout has already run out by the
        // next attempt.
        login(noLockout, "dave", false);
        login(noLockout, "dave", false);
        assertEquals(LoginAttemptResult.LOGIN_SUCCEEDED, login(noLockout, "dave", true));
    }

    @Test
    void failingAttemptThatThrowsStillCounts() {
        // With a limit of one failure, the throwing check alone is enough to lock erin out.
        LoginAttemptMonitor monitor = new LoginAttemptMonitor(1, 10);
        try {
            // The exception goes back to the caller but is still recorded as a failed attempt.
            monitor.attemptLogin("erin", () -> {
                throw new IllegalStateException("network down");
            });
        } catch (IllegalStateException expected) {
            // passed on to the caller
        }
        assertEquals(LoginAttemptResult.LOGIN_DISABLED, login(monitor, "erin", true));
    }

    @Test
    void systemPropertiesConfigureTheMonitor() {
        String property = "c42.loginAttemptMonitor.maxRetries";
        System.setProperty(property, "2");
        try {
            LoginAttemptMonitor monitor = LoginAttemptMonitor.newUsingSystemProperties();
            login(monitor, "frank", false);
            // One failure out of two allowed does not yet disable the key.
            assertFalse(monitor.isDisabled("frank"));
            login(monitor, "frank", false);
            assertEquals(LoginAttemptResult.LOGIN_DISABLED, login(monitor, "frank", true));
        } finally {
            // Clearing the property in finally keeps it from changing monitors built by later
            // tests.
            System.clearProperty(property);
        }
    }

    @Test
    void aDisabledMonitorStillTriesEachLogin() {
        String property = "c42.loginAttemptMonitor.enabled";
        // With the monitor switched off, nothing is locked: every check runs and its own result is
        // returned.
        System.setProperty(property, "false");
        try {
            LoginAttemptMonitor monitor = LoginAttemptMonitor.newUsingSystemProperties();
            assertEquals(LoginAttemptResult.LOGIN_FAILED, login(monitor, "grace", false));
            assertEquals(LoginAttemptResult.LOGIN_SUCCEEDED, login(monitor, "grace", true));
            assertEquals(2, attempts.get());
        } finally {
            System.clearProperty(property);
        }
    }
}
