/*
 * Polls watched paths on one low-priority daemon thread. Each pass compares every cached entry's
 * lastModified with its stored value and, on a difference, reports new children, modified files or
 * deletions to the FileWatcher. The cache map is shared between callers and the poller: changes to
 * it happen under the instance lock, while check iterates over a snapshot so that callbacks run
 * without the lock. After a pass with changes, the next quiet pass reports finished once. stop and
 * wakeup notify the waiting thread so that it exits or polls early.
 */
package com.renrilin.io.filewatcher.drivers;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class CacheFileWatcherDriver implements IFileWatcherDriver, Runnable {

    private static final Logger log = LoggerFactory.getLogger(CacheFileWatcherDriver.class);

    /**
     * Both intervals are in milliseconds. run uses this one while a change is still waiting for
     * its finished report.
     */
    private static final long CHECK_INTERVAL_AFTER_CHANGE = 2000;

    private static final long CHECK_INTERVAL = 2000;

    /**
     * The number of quiet passes needed after a change before finished is reported.
     */
    private static final int MIN_CHANGE_COUNTS_BEFORE_FINISH = 1;

    // the listener that is notified of watcher events
    private FileWatcher fileWatcher;

    // the thread that periodically checks the cached files for changes
    private final transient Thread watcherThread;

    // A flag used to ensure the thread stops cleanly
    private boolean stop = false;

    // File cache used by cache based FileWatcher
    private HashMap<File, CacheEntry> cacheFiles = new HashMap<File, CacheEntry>();

    // how long before watcher checks for changes if no changes were found
    private long checkInterval = CHECK_INTERVAL;

    // how long before watcher checks for changes if changes were found
    private long checkIntervalAfterChange = CHECK_INTERVAL_AFTER_CHANGE;

    /**
     * When false, new root entries start with modified 0, so the first pass reports every existing
     * child as created. When true, children are only found after the directory's timestamp next
     * changes.
     */
    private boolean recordLastModified;

    public CacheFileWatcherDriver() {
        // The thread is created here but started only when the first existing root is added.
        watcherThread = new Thread(this);
        watcherThread.setDaemon(true);
        watcherThread.setName("FileWatcher");
        watcherThread.setPriority(Thread.MIN_PRIORITY);
    }

    public void setThreadName(String threadName) {
        watcherThread.setName("FileWatcher-" + threadName);
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setCheckIntervalAfterChange(long interval) {
        this.checkIntervalAfterChange = interval;
    }

    public void setRecordLastModified(boolean recordLastModified) {
        this.recordLastModified = recordLastModified;
    }

    /**
     * Replaces the whole cache. Roots already present in it are kept as they are by startWatching.
     */
    public void setFileCache(HashMap<File, CacheEntry> cacheFiles) {
        this.cacheFiles = cacheFiles;
    }

    public HashMap<File, CacheEntry> getFileCache() {
        return this.cacheFiles;
    }

    @Override
    public void setFileWatcher(FileWatcher watcher) {
        this.fileWatcher = watcher;
    }

    @Override
    public synchronized void startWatching(Collection<File> roots, boolean recursive) throws Exception {
        for (File r : roots) {
            startWatching(r, recursive);
        }
    }

    private synchronized void startWatching(File root, boolean recursive) {
        if (root.exists()) {
            // A root already cached is left unchanged, so a repeat call does not alter its
            // recursive setting.
            if (!cacheFiles.containsKey(root)) {
                // A null parent marks a root; deletion then skips the parent-list update.
                CacheEntry ce = new CacheEntry(null, root, recursive, this.recordLastModified);
                cacheFiles.put(root, ce);
            }
            if (!watcherThread.isAlive()) {
                watcherThread.start();
            }
        } else {
            log.debug("Path does not exist - path={}", root);
        }
    }

    @Override
    public void stopWatchingAll(Collection<File> roots) {
        for (File r : roots) {
            stopWatching(r);
        }
    }

    private synchronized void stopWatching(File root) {
        CacheEntry ce = cacheFiles.remove(root);
        // fileList is only non-null for recursively watched directories, so this guard also avoids
        // iterating a null set.
        if (ce != null && ce.isDirectory && ce.watchSubDirs) {
            HashSet<File> temp = new HashSet<File>(ce.fileList);
            for (File f : temp) {
                stopWatching(f);
            }
        }
    }

    @Override
    public synchronized void stop() {
        log.warn(
                "stop() called for FileWatcher thread {}. {}",
                this,
                Thread.currentThread().getStackTrace()
        );
        stop = true;
        // finished is reported on the caller's thread, before the poller wakes and leaves its
        // loop.
        fileWatcher.finished();
        notify();
    }

    @Override
    public synchronized void wakeup() {
        // Ends the current wait early, so the next pass runs at once.
        notify();
    };

    public synchronized boolean isAlive() {
        return watcherThread != null && watcherThread.isAlive();
    }

    private boolean check() {
        CacheEntry[] files;
        boolean fileChanged = false;

        synchronized (this) {
            // The snapshot lets the loop run unlocked while processChange or stopWatching modify
            // the map.
            files = cacheFiles.values().toArray(new CacheEntry[cacheFiles.size()]);
        }

        for (int i = 0; i < files.length; i++) {
            CacheEntry ce = files[i];

            long modi = ce.file.lastModified();
            // Any difference counts, not only a newer time. A deleted file returns 0, so deletion
            // is caught here too: a stored 1700 against 0 leads processChange to the removal
            // branch.
            if (modi != ce.modified){
            	// Storing the new time first means each change is reported once.
            	ce.modified = modi;
                fileChanged |= processChange(ce);
            }
        }
        
        return fileChanged;
    }

    private boolean processChange(CacheEntry ce) {
        boolean fileChanged = false;

        if (ce.file.exists()) {
            log.trace("Change noticed={}", ce);
            if (ce.isDirectory) {
                // Only new children are handled here; each removed child is detected through its
                // own entry.
                if (ce.watchSubDirs) {
                    File[] files = ce.file.listFiles();
                    HashSet<File> temp = new HashSet<File>(ce.fileList);
                    for (int i = 0; files != null && i < files.length; i++) {
                        File f = files[i];
                        // Excluded children are never cached, so they are skipped again on every
                        // later change of this directory.
                        if (!temp.contains(f) && !fileWatcher.ignore(f)) {
                            CacheEntry cf = new CacheEntry(ce.file, f, ce.watchSubDirs, this.recordLastModified);
                            // Records the time regardless of recordLastModified, so the new child
                            // is not also reported as modified on the next pass.
                            cf.modified = f.lastModified();
                            synchronized (this) {
                                ce.fileList.add(f);
                                cacheFiles.put(f, cf);
                            }

                            log.trace("File added: {}", f);
                            fileWatcher.fileCreated(f.getAbsolutePath(), f.isDirectory());
                            if (cf.isDirectory) {
                                // New directory a holding b yields fileCreated(a), then
                                // fileCreated(a/b). cf.modified is already current, so without
                                // this call its contents would wait for the next change.
                                processChange(cf); // recursive call
                            }
                            fileChanged = true;
                        }
                    }
                }
            } else {
                // Only plain files are reported as modified; a directory watched non-recursively
                // reports nothing.
                if (!fileWatcher.ignore(ce.file)) {
                    fileWatcher.fileModified(ce.file.getAbsolutePath(), ce.file.isDirectory());
                    fileChanged = true;
                }
            }
        } else {
            log.trace("File removed: {}", ce.file);
            synchronized (this) {
                cacheFiles.remove(ce.file);
                if (ce.parentFolder != null) {
                    CacheEntry parent = cacheFiles.get(ce.parentFolder);
                    if (parent != null) {
                        // Dropping the child from its parent's list lets a later file with the
                        // same name be reported as created again.
                        parent.fileList.remove(ce.file);
                    }
                }
            }
            // Uses the cached flag because the path no longer exists to be queried.
            fileWatcher.fileDeleted(ce.file.getAbsolutePath(), ce.isDirectory);
            fileChanged = true;
        }

        if (fileChanged) {
            log.trace("Cache size={}", cacheFiles.size());
        }
        return fileChanged;
    }

    @Override
    public void watchDirectory(File dir) {

    }

    @Override
    public void run() {
        log
                .info("Watcher thread {} started", watcherThread.getName());
        // Starting true makes the first quiet pass report finished even when nothing changed.
        boolean hasChanged = true;
        long noChangeCount = 0;
        try {
            while (!stop) {
                boolean fileChanged = check();
                if (fileChanged) {
                    hasChanged = true;
                    noChangeCount = 0;
                } else {
                    noChangeCount++;
                }

                // With a minimum of 1, finished follows the first pass without changes after any
                // change.
                if (hasChanged && noChangeCount >= MIN_CHANGE_COUNTS_BEFORE_FINISH) {
                    fileWatcher.finished();
                    hasChanged = false;
                }

                synchronized (this) {
                    // wait releases the lock so start, stop and wakeup can proceed meanwhile.
                    wait(hasChanged ? checkIntervalAfterChange : checkInterval);
                }
            }
        } catch (Throwable e) {
            // Any throwable, including one from a callback, ends polling for good, since the
            // thread is not restarted here.
            log.error("Watcher thread {} died unexpectedly", watcherThread.getName(), e);
            return;
        } finally {
            log.info(
                    "Watcher thread {} stopped running",
                    watcherThread.getName()
            );
        }
    }

}
