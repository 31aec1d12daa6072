package com.renrilin.watcher;

/**
 * Callback registered through SystemWatcher.
 * 
 */
public interface ISystemCheck {

    /**
     * Get the next time we should check the system.
     * 
     * @return The next system check delay.
     */
    public long getDelay();

    /**
     * Perform a system check.
     * 
     * @return True to reschedule the check using the returned delay; false, not to reschedule. When rescheduling the
     *         next check is based on when the check performCheck was started.
     */
    public boolean performCheck();
}
