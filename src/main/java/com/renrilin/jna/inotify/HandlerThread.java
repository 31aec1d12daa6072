package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Consumes {@link com.renrilin.jna.inotify.JNAInotifyEvent} objects from a queue, translates them to calls to
 * {@link com.renrilin.io.filewatcher.FileWatcher} methods, and orchestrates the handling of watches in the {@link InotifyManager}.
 */
public class HandlerThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(HandlerThread.class);

    private final BlockingQueue<JNAInotifyEvent> queue;
    /**
     * User object that we translate inotify events into
     */
    private final FileWatcher watcher;
    private final InotifyManager manager;
    /**
     * This establishes the extended behavior based on the watcher class
     */
    private final boolean extended;
    /**
     * Flag for running status
     */
    private volatile boolean running = true;

    private static final AtomicInteger threadId = new AtomicInteger(1);

    public HandlerThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager, FileWatcher watcher) {
        super("inot-hand-" + threadId.getAndIncrement());
        this.queue = queue;
        this.manager = manager;
        this.watcher = watcher;
        // Fixed once here, so only a watcher that is an ExtendedFileWatcher at construction gets
        // fileSelfDeleted; every other watcher gets fileDeleted for DELETE_SELF.
        this.extended = (watcher instanceof ExtendedFileWatcher);
    }

    public void run() {
        log.info("Handler thread started");

        // kill() clears running and then interrupts, so take() stops blocking and the loop exits
        // on its next check. An interrupt while running is still true is logged and the loop keeps
        // waiting.
        while (running) {
            try {
                JNAInotifyEvent event = queue.take();
                // Null when the manager has no directory for the event's wd, and such events are
                // dropped. An event whose type is null matches no branch below and is dropped as
                // well.
                File f = getFile(event);

                if (f == null) {
                    log.debug("Unable to compute path for event, ignoring. Event={}", event);
                    continue;
                }

                String path = f.getAbsolutePath();
                boolean dir = event.isDir();

                if (event.getType() == JNAInotifyEvent.Type.CREATE) {
                    watcher.fileCreated(path, dir);

                    // Checks the live filesystem, not the event's dir flag, so a directory already
                    // gone by now gets no watch. A new directory needs its own watch for its
                    // contents to be reported.
                    if (f.isDirectory()) {
                        manager.watch(f);
                    }
                } else if (event.getType() == JNAInotifyEvent.Type.MODIFY) {
                    watcher.fileModified(path, dir);
                } else if (event.getType() == JNAInotifyEvent.Type.DELETE) {
                    watcher.fileDeleted(path, dir);
                    // The event goes to the manager with the file so the watch for this wd can be
                    // dropped.
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.DELETE_SELF) {
                    // A watched directory was deleted itself - report it and remove the watch
                    if (extended) {
                        ((ExtendedFileWatcher) watcher).fileSelfDeleted(path, dir);
                    } else {
                        watcher.fileDeleted(path, dir);
                    }

                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.MOVED_FROM) {
                    // Handle a MOVED_FROM by translating it to a delete event
                    watcher.fileDeleted(path, dir);
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.MOVED_TO) {
                    // Handle a MOVED_TO by translating it to a create event
                    watcher.fileCreated(path, dir);

                    // Same as CREATE: a directory moved in needs its own watch.
                    if (f.isDirectory()) {
                        manager.watch(f);
                    }
                } else if (event.getType() == JNAInotifyEvent.Type.ATTRIB) {
                    // Translate attribute modifications to modify events
                    watcher.fileModified(path, dir);
                }
            } catch (InterruptedException ie) {
                log.info("Interruption while waiting on inotify event queue");
            }
        }
    }

    public void kill() {
        log.info("Handler thread killed");
        this.running = false;
        this.interrupt();
    }

    /**
     * Resolves the event to a path. A null name means the event is on the watched directory
     * itself, which is the case for DELETE_SELF.
     */
    private File getFile(JNAInotifyEvent event) {
        File f = manager.getFile(event.wd);
        if (f == null) {
            return null;
        }
        return event.name != null ? new File(f, event.name) : f;
    }

    public boolean isRunning() {
        return running;
    }
}
