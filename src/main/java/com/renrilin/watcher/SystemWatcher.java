/*
 * Runs registered ISystemCheck callbacks from one background worker, using only static shared
 * state. addSystemCheck wraps each callback in a time-stamped Entry and starts the worker, which
 * repeatedly calls runCheck and then waits checkDelay milliseconds. Each pass picks, under the
 * monitor lock, the entries whose own getDelay has elapsed, then runs them outside the lock. A
 * check that returns true is stamped again, while one that returns false or throws is removed on a
 * later pass.
 */
package com.renrilin.watcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Callbacks registered with SystemWatcher will be called in an internal thread.
 *
 * @deprecated
 */
@Deprecated
public class SystemWatcher {

    private static final Logger log = LoggerFactory.getLogger(SystemWatcher.class);

    /**
     * Empty object used only as the lock that guards checks and started.
     */
    private static Monitor monitor = new Monitor();
    /**
     * Entries are kept in registration order, duplicates are allowed, and runCheck purges the
     * unscheduled ones.
     */
    private static List<Entry> checks = new ArrayList<Entry>();
    private static Worker worker = new Worker();

    /**
     * Delay between passes over the system checks, in milliseconds.
     */
    private static long checkDelay = Time.MINUTE;
    private static boolean started;

    public static void start() {
        synchronized (monitor) {
            if (started == false) {
                started = true;
                worker.start();
            }
        }
    }

    public static void stop() {
        synchronized (monitor) {
            if (started == true) {
                worker.stop();
            } else {
                log.warn("Attempting to stop and SystemWatcher NOT started!");
            }
        }
        log.info("SystemWatcher stopped.");
    }

    public static void setCheckDelay(long checkDelay) {
        SystemWatcher.checkDelay = checkDelay;
        worker.wakeup();
    }

    public static void addSystemCheck(ISystemCheck systemCheck) {
        synchronized (monitor) {
            // The Entry constructor stamps the current time, so the first run comes on the first
            // pass at least getDelay after registration.
            checks.add(new Entry(systemCheck));
            if (started == false) {
                start();
            }
        }
    }

    public static void removeSystemCheck(ISystemCheck systemCheck) {
        if (systemCheck == null) {
            return;
        }

        synchronized (monitor) {

            // Remove monitor with the specified check
            Iterator<Entry> iterator = checks.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                // Matching uses equals and stops at the first hit, so a callback added twice needs
                // two removals.
                if (entry.check.equals(systemCheck)) {
                    iterator.remove();
                    break;
                }
            }

        }
    }

    /**
     * Check all the system check callbacks.
     */
    private static void runCheck() {
        Collection<Entry> toCheck = new ArrayList<Entry>();

        synchronized (monitor) {
            long now = System.currentTimeMillis();
            Iterator<Entry> iter = checks.iterator();
            while (iter.hasNext()) {
                Entry entry = iter.next();
                try {
                    if (entry.isScheduled()) {
                        long delay = entry.check.getDelay();
                        // getDelay is read on every pass, so a check may change its own interval.
                        // For example, a pass at 45000 runs a check stamped at 0 with delay 30000,
                        // because 45000 - 0 >= 30000.
                        if ((now - entry.scheduledTz) >= delay) {
                            // Unless performCheck later returns true, the next pass treats this
                            // entry as finished and removes it.
                            entry.unSchedule();
                            toCheck.add(entry);
                        }
                    } else {
                        iter.remove();
                    }
                } catch (Throwable e) {
                    // A getDelay failure is logged and the entry stays scheduled, so it is tried
                    // again on the next pass.
                    log.error("Unexpected Throwable getting system check delay! " + e + ", entry=" + entry, e);
                }
            }
        }

        // Perform check
        for (Entry entry : toCheck) {
            // Runs without the lock, so a callback can add or remove checks; schedule only flags
            // the Entry and never re-adds a removed one.
            try {
                long start = System.currentTimeMillis();
                if (entry.check.performCheck()) {
                    // The new stamp is taken after performCheck returns, so the next delay counts
                    // from the end of this run.
                    entry.schedule();
                }

                // Report time spent checking system health
                long duration = System.currentTimeMillis() - start;
                // A run over a minute logs both this warning and the debug line below.
                if (duration > Time.MINUTE) {
                    log.warn("System check took {}", Time.getElapsedTimeString(duration));
                }
                if (duration > 5000) {
                    log.debug("System check took > 5s. duration(ms)=" + duration + ", check=" + entry.check);
                }
            } catch (Throwable e) {
                log.error("Unexpected Throwable performing system check! " + e + ", check=" + entry.check, e);
            }
        }
    }

    public static void log() {
        synchronized (monitor) {
            log.info("SystemWatcher.checkDelay=" + checkDelay);
            log.info("SystemWatcher.checks(" + checks.size() + ")=" + checks);
        }
    }

    public static int getNumChecks() {
        return checks.size();
    }

    /**
     * Worker thread wakes to check system health
     */
    private static class Worker extends AWorker {

        public Worker() {
            super("SystemWatcher");
        }

        @Override
        protected void doWork() throws Exception {
            runCheck();
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();

            // Waiting on the worker object itself lets a notify on that same object end the pause
            // early.
            synchronized (this) {
                wait(checkDelay);
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.warn("Problem in system watcher worker " + e, e);
            return true;
        }

        @Override
        public void start() {
            super.start(true);
        }

    }

    /**
     * Maintain state of checks in a list
     */
    private static class Entry {
        private final ISystemCheck check;
        private boolean scheduled;
        /**
         * Milliseconds when the entry was last scheduled; runCheck measures getDelay from this
         * value.
         */
        private long scheduledTz;

        public Entry(ISystemCheck check) {
            this.check = check;
            schedule();
        }

        public boolean isScheduled() {
            return this.scheduled;
        }

        public void schedule() {
            this.scheduled = true;
            this.scheduledTz = System.currentTimeMillis();
        }

        public void unSchedule() {
            this.scheduled = false;
        }

        @Override
        public String toString() {
            return "Entry [scheduledTz=" + this.scheduledTz + ", scheduled=" + this.scheduled + ", " + "check=" + this.check + "]";
        }
    }

    private static class Monitor {
    }
}
