package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.jna.PlatformException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File watcher driver that uses inotify directly.
 */
public class JNAInotifyFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {
    private static final Logger log = LoggerFactory.getLogger(JNAInotifyFileWatcherDriver.class);

    private final InotifyManager manager = new InotifyManager();
    private ReaderThread reader;
    private HandlerThread handler;
    private final BlockingQueue<JNAInotifyEvent> queue;
    private static final int QUEUE_SIZE = 100;

    private FileWatcher watcher;
    private final IBackupPathsRules rules;

    private final AtomicBoolean startedFlag = new AtomicBoolean(false);

    private JNAInotifyWorker worker;

    /**
     * Constructs a new instance for Linux platforms with an inotify implementation that is sufficient to support
     * inotify features, and starts the reader thread.
     *
     * @param rules the file rules
     * @throws java.io.IOException if it is not supported on the platform or the manager could not be started
     */
    public JNAInotifyFileWatcherDriver(IBackupPathsRules rules) throws IOException {
        this.rules = rules;
        // The system may have a new enough kernel but an old glibc.  Make sure that
        // we have all the support we need before starting anything.
        if (!manager.isSupportedPlatform()) {
            // Checked before the queue or any thread exists, so a failed check leaves nothing
            // running.
            throw new IOException("Platform is not supported, glibc: " + manager.getGlibcVersion() + ", kernel: " + manager.getKernelVersion());
        }
        // Holds at most 100 events between the reader and the handler.
        queue = new LinkedBlockingQueue<>(QUEUE_SIZE);

        try {
            manager.start();
            startReaderThread();
        } catch (Exception e) {
            throw new IOException("Unable to start InotifyManager - " + e);
        }
        // Set only after both the manager and the reader started. Every synchronized entry point
        // that checks it does nothing until then and again after stop().
        startedFlag.set(true);
    }

    @Override
    public synchronized void setFileWatcher(FileWatcher watcher) {
        if (!startedFlag.get()) {
            return;
        }
        this.watcher = watcher;
        // This is the only place the handler starts, so events wait in the queue until a watcher
        // is set.
        startHandlerThread();
    }

    @Override
    public synchronized void stop() {
        if (!startedFlag.get()) {
            return;
        }

        if (worker != null) {
            worker.stop();
        }

        // Stop the reader first so it doesn't read and queue any events while the handler
        // is trying to die.  Then stop the handler by interrupting it and waiting for it to stop.
        stopReaderThread();
        stopHandlerThread();

        log.info("All threads dead");

        manager.stop();
        // setFileWatcher must have been called first, since watcher is dereferenced here.
        watcher.finished();
        startedFlag.set(false);
    }

    private void startHandlerThread() {
        if (handler != null) {
            log.trace("startHandlerThread(): HandlerThread was not null, {}", handler);
        }
        log.info("Starting handler thread, FileWatcher class: {}", watcher.getClass().getName());
        handler = new HandlerThread(queue, manager, watcher);
        handler.start();
    }

    private void stopHandlerThread() {
        if (handler == null) {
            log.trace("stopHandlerThread(): HandlerThread was not null, {}", handler);
            return;
        }

        try {
            handler.kill();
            // Waits at most one second. The reference is cleared even if the thread is still alive
            // after that.
            handler.join(1000);
            handler = null;
        } catch (InterruptedException ie) {
            log.info("Interrupted while waiting for handler thread to die", ie);
        }
    }

    private void startReaderThread() throws PlatformException {
        // A leftover reader blocks a restart. If stopReaderThread was interrupted before clearing
        // reader, the later restart is skipped.
        if (reader != null) {
            log.trace("startReaderThread(): ReaderThread was not null, {}", reader);
            return;
        }

        log.info("Starting reader thread");
        reader = new ReaderThread(queue, manager);
        reader.start();
    }

    private void stopReaderThread() {
        if (reader == null) {
            log.trace("stopReaderThread(): ReaderThread was null");
            return;
        }

        try {
            reader.kill();
            reader.join(1000);
            reader = null;
        } catch (InterruptedException ie) {
            log.warn("Interrupted while waiting for reader thread to die", ie);
        }
    }

    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        // Stop any existing worker
        if (worker != null) {
            worker.stop();
        }

        // Only one worker exists at a time, and any earlier one is stopped first. It runs on its
        // own unnamed thread.
        worker = new JNAInotifyWorker(paths, watchSubDirs, rules, manager);
        new Thread(worker).start();
    }

    @Override
    public synchronized void wakeup() {
        // Nothing to do for inotify
    }

    @Override
    public synchronized void stopWatchingAll(Collection<File> paths) {
        if (worker != null) {
            worker.stop();
        }

        // Drop all watches by stopping the reader thread, restarting the manager and starting the reader again.
        stopReaderThread();
        try {
            manager.restart();
            startReaderThread();
        } catch (Exception ioe) {
            log.warn("Problem while waiting for InotifyManager to restart", ioe);
        }
    }

    @Override
    public void watchDirectory(File dir) {
        // For inotify-based watchers, this means adding an inotify watch
        manager.watch(dir);
        log.trace("Added watch for dir={}", dir);
    }

    @Override
    public boolean hasBackupPaths() {
        // Backup paths are always reported, and the add methods below do nothing.
        return true;
    }

    @Override
    public void addBackupFile(File path) throws Exception {
        // ignore
    }

    @Override
    public void addBackupDirectory(File path) throws Exception {
        // ignore
    }

    public int getWatchCount() {
        return manager.getWatchCount();
    }
}
