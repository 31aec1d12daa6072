package com.renrilin.jna.inotify;

import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Waits on the inotify descriptor of an {@link InotifyManager} and drains its events into a queue, which a
 * {@link HandlerThread} consumes. A pipe is polled alongside the inotify descriptor, so that {@link #kill()} can wake
 * the thread out of its blocking poll.
 */
public class ReaderThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(ReaderThread.class);

    /**
     * How long to wait before looking again while the manager is not started (a poll then returns at once)
     */
    private static final long NOT_STARTED_WAIT_MILLIS = 100;

    private final BlockingQueue<JNAInotifyEvent> queue;
    private final InotifyManager manager;
    private final LinuxPlatform platform;
    /**
     * The wake-up pipe: [0] is polled, [1] is written by {@link #kill()}
     */
    private final int[] pipe;
    /**
     * Guarded by the lock on pipe, so kill() never writes to descriptors that closePipe() has
     * closed and the system may have reused.
     */
    private boolean pipeClosed = false;
    /**
     * Flag for running status
     */
    private volatile boolean running = true;

    private static final AtomicInteger threadId = new AtomicInteger(1);

    /**
     * @throws PlatformException if the wake-up pipe cannot be created
     */
    public ReaderThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager) throws PlatformException {
        // The shared counter gives each reader its own thread name.
        super("inot-read-" + threadId.getAndIncrement());
        this.queue = queue;
        this.manager = manager;
        this.platform = PlatformFactory.getLinuxPlatform();
        if (this.platform == null) {
            throw new PlatformException("inotify needs the Linux platform");
        }
        this.pipe = platform.pipe();
    }

    @Override
    public void run() {
        log.info("Reader thread started");
        try {
            while (running) {
                if (!manager.isStarted()) {
                    // A poll returns at once while the manager is not started, so sleeping keeps
                    // this loop from spinning.
                    Thread.sleep(NOT_STARTED_WAIT_MILLIS);
                    continue;
                }
                // running is checked again after the poll because a wake-up from kill() also makes
                // the poll return; the events are then left undrained.
                if (manager.pollForEvents(pipe[0]) && running) {
                    manager.drainEventsToQueue(queue);
                }
            }
        } catch (InterruptedException ie) {
            log.info("Reader thread interrupted");
        } finally {
            // Runs on every exit, including an interrupt, so neither end of the pipe is leaked.
            closePipe();
            log.info("Reader thread stopped");
        }
    }

    /**
     * Ends the thread: it wakes from its poll and stops.
     */
    public void kill() {
        log.info("Reader thread killed");
        // Set before the write, so the woken thread sees it and leaves its loop.
        running = false;
        synchronized (pipe) {
            if (!pipeClosed) {
                Memory wake = new Memory(1);
                // One byte makes pipe[0] readable, which ends the blocking poll.
                wake.setByte(0, (byte) 1);
                if (platform.write(pipe[1], wake, 1) != 1) {
                    log.warn("Unable to wake the reader thread, interrupting it");
                    interrupt();
                }
            }
        }
    }

    private void closePipe() {
        synchronized (pipe) {
            if (!pipeClosed) {
                pipeClosed = true;
                platform.close(pipe[0]);
                platform.close(pipe[1]);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }
}
