package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Superclass offering Thread start/stop functionality.
 */
public abstract class AWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AWorker.class);

    /**
     * Thread name to use when thread is started.
     */
    private String threadName;

    /**
     * Whether this worker has been stopped, not whether it is running. isRunning() is used for that.
     */
    private boolean stopped = true;

    /**
     * Worker thread running the worker's code.
     */
    private WorkerThread t;

    /**
     * @param threadName name to assign to the thread
     */
    public AWorker(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
        applyThreadName();
    }

    /**
     * @return whether this worker is running
     */
    public boolean isRunning() {
        // On the worker's own thread, that thread's flag answers. A thread replaced by a later
        // start() therefore sees its own false flag, not the new thread's.
        WorkerThread wt = getCurrentWorkerThread();
        if (wt != null) { return wt.running; }
        return t != null ? t.running : false;
    }

    private WorkerThread getCurrentWorkerThread() {
        if (Thread.currentThread() instanceof WorkerThread) {
            WorkerThread wt = (WorkerThread) Thread.currentThread();
            // Only threads created for this worker count.
            if (wt.owner.equals(this)) { return wt; }
        }
        return null;
    }

    /**
     * Indicates whether this worker has been stopped.
     * 
     * @return true if this worker was never started, or it was started and has since stopped; false otherwise
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Perform the work.
     * 
     * @throws Throwable
     */
    protected abstract void doWork() throws Throwable;

    /**
     * By default (an empty method), there is no delay between executions of doWork(). Sub-classes can override this to
     * introduce pauses, fixed or otherwise.
     */
    protected void delay() throws InterruptedException {}

    /**
     * Handle any exceptions from {@link #initialize()}, {@link #doWork()}, or {@link #finish()}.
     * 
     * @param t throwable thrown
     * @return true if worker thread should continue, false if it should stop
     */
    protected abstract boolean handleException(Throwable t);

    /**
     * Perform one-time initialization before doWork() is called.
     */
    protected void initialize() throws Exception {}

    /**
     * Clean up before thread terminates.
     */
    protected void finish() {}

    /**
     * Don't override this method. Only does anything when called on this worker's current thread. <br>
     * <br>
     * It keeps calling doWork() until {@link #stop()} is called or {@link #handleException(Throwable)} returns false.
     */
    public final void run() {
        WorkerThread wt = getCurrentWorkerThread();
        // Runs only on the worker's current thread. A direct call, or a thread replaced by a later
        // start(), returns without working.
        if (wt == null || !wt.equals(t)) { return; }
        stopped = false;
        // Init
        try {
            initialize();
        } catch (Throwable t) {
            // If the handler returns false after a failed initialize(), doWork() never runs but
            // finish() still does.
            if (!handleException(t)) {
                wt.running = false;
            }
        }
        // Run
        while (wt.running) {
            try {
                doWork();
            } catch (Throwable t) {
                if (!handleException(t)) {
                    break;
                }
            }
            // The delay is skipped once stop() has cleared the flag, so the loop ends promptly.
            if (wt.running) {
                try {
                    delay();
                } catch (InterruptedException e) {
                    // An interrupt only cuts the delay short; the loop keeps going until running
                    // is false.
                    Thread.interrupted();
                }
            }
        }
        try {
            finish();
        } catch (Throwable t) {
            handleException(t);
        }
        // This t is the field. A superseded thread leaves stopped alone, so it can't mark the
        // newer run as stopped.
        if (wt.equals(t)) {
            stopped = true;
            log.trace("AWorker stopped {}", this);
        }
    }

    /**
     * @see #start(boolean)
     */
    public void start() {
        start(false);
    }

    /**
     * @param daemon if true, then a daemon thread is created
     */
    public void start(boolean daemon) {
        start(daemon, Thread.NORM_PRIORITY);
    }

    /**
     * @param daemon   if true, then a daemon thread is created
     * @param priority thread priority
     */
    public void start(boolean daemon, int priority) {
        // The old thread is told to stop but not joined. It may still be finishing its doWork()
        // while the new thread starts.
        stop();

        t = new WorkerThread(this);
        applyThreadName();
        t.setDaemon(daemon);
        t.setPriority(priority);
        t.start();
    }

    private void applyThreadName() {
        if (t != null) {
            // The thread's hash keeps names distinct across restarts of the same worker.
            t.setName("W" + t.hashCode() + "_" + threadName);
        }
    }

    /**
     * Makes the {@link Thread#run} method end.
     */
    public void stop() {
        if (t != null) {
            t.running = false;
            // Wakes anything waiting on this worker's monitor, such as a wait in doWork() or
            // delay(), so it sees running false sooner.
            wakeup();
        }
    }

    /**
     * Synchronously waits for Worker thread to stop!
     */
    public void join() {
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                log.warn("Could not join worker thread: {}", e.getMessage());
            }
        }
    }

    /**
     * Asynchronously awakens this worker thread.
     */
    public void wakeup() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Interrupt this Worker's thread. Blocking calls in doWork() that respond to interruption will be aborted.
     */
    protected void interrupt() {
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Tests this Worker's thread for being interrupted
     * @return true if interrupted; false otherwise
     */
    protected boolean isInterrupted() {
        if (t != null) {
            return t.isInterrupted();
        }
        return false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("threadName = ").append(threadName);
        buffer.append(", stopped = ").append(stopped);
        if (t != null) {
            buffer.append(", running = ").append(t.running);
            buffer.append(", thread.isDaemon = ").append(t.isDaemon());
            buffer.append(", thread.isAlive = ").append(t.isAlive());
            buffer.append(", thread = ").append(t);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Thread that runs the owning AWorker's run() method. Only the worker's current thread does any work; threads
     * replaced by a later start() return without working.
     */
    private class WorkerThread extends Thread {

        private boolean running;
        private final AWorker owner;

        public WorkerThread(AWorker r) {
            super(r);
            owner = r;
        }

        /**
         * Set running before starting. This guarantees that running will always be true before run() gets called
         * 
         * @see java.lang.Thread#start()
         */
        public synchronized void start() {
            // Set before super.start(), so run() never sees false at its first check.
            running = true;
            super.start();
        }

    }

    /**
     * Demo of restarting and stopping a worker repeatedly.
     */
    public static void main(String[] args) {
        TestWorker worker = new TestWorker("Test");
        worker.start();
        delay(3000);
        worker.start();
        delay(2000);
        worker.stop();
        worker.start();
        worker.stop();
        worker.start();
        delay(4000);
        worker.stop();
        System.out.println("worker=" + worker);
    }

    private static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static class TestWorker extends AWorker {

        public TestWorker(String threadName) {
            super(threadName);
        }

        @Override
        protected void doWork() throws Exception {
            System.out.println("DO WORK");
            synchronized (this) {
                // Waits on the worker's monitor, so wakeup() from stop() ends the wait early.
                wait(1000);
            }
        }

        @Override
        protected boolean handleException(Throwable t) {
            // Returning true keeps the loop running after any error.
            return true;
        }

    }
}
