/*
 * Runs login attempts through lockout throttling, keyed by a logon string or by a type plus user
 * id.
 */
package com.renrilin.security;

public interface ILoginMonitor {

    public LoginAttemptMonitor.LoginAttemptResult attemptLogin(String logon, LoginAttemptMonitor.ILoginAttempt attempt);

    public LoginAttemptMonitor.LoginAttemptResult attemptLogin(String type, int userUid,
            LoginAttemptMonitor.ILoginAttempt attempt);

}
