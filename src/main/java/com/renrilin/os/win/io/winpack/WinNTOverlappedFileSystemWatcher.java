/*
 * Watches directories through one native watcher and passes its events on to listeners. The
 * constructor creates the native watcher with this object as its callback. addPath and removePath
 * start and stop directories on it and record them in watchedPaths, so duplicates and unknown
 * paths are skipped. Native events arrive in apply, become FileSystemEvent objects and go to each
 * listener. After terminate frees the native watcher, the terminated flag makes every path
 * operation return false.
 */
package com.renrilin.os.win.io.winpack;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.io.FileSystemEvent;
import com.renrilin.os.win.io.c42WindowsFileWatcher.IWatcherManager;
import com.renrilin.os.win.io.c42WindowsFileWatcher.WatcherManager;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WinNTOverlappedFileSystemWatcher implements IAsyncFileSystemWatcher, IWatcherManager.file_event_callback {

    private static final Logger log = LoggerFactory.getLogger(WinNTOverlappedFileSystemWatcher.class);
    private final Set<IFileSystemEventListener> fileSystemListeners;
    private final Set<WatchedPath> watchedPaths;
    private final AtomicBoolean terminated;
    private final Pointer nativeFileWatcher;
    private final WatcherOptions options;
    private final IWatcherManager watcherManager;

    public WinNTOverlappedFileSystemWatcher(int queueSize, WatcherOptions options) {
        this(new WatcherManager(), queueSize, options);
    }

    public WinNTOverlappedFileSystemWatcher(IWatcherManager watcherManager, int queueSize, WatcherOptions options) {
        this.watcherManager = watcherManager;
        fileSystemListeners = new HashSet<>();
        watchedPaths = new HashSet<>();
        terminated = new AtomicBoolean(false);
        // Passing this as the callback routes native events to apply.
        nativeFileWatcher = this.watcherManager.MakeWatcher(queueSize, this);
        this.options = options;
        // The hook holds a reference to this object, which keeps the callback reachable for native
        // code until JVM exit, and it frees the native watcher if terminate was never called.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!isTerminated()) {
                try {
                    terminate();
                } catch (RuntimeException e) {
                    log.error("",e);
                }
            }
        }, "WinNTOverlappedFileSystemWatcher.terminate"));
    }

    @Override
    public void apply(final WinDef.DWORD action, WString path) {
        log.trace("Received file event. action={}, path={}", action.intValue(), path);
        final FileSystemEvent event = makeFileSystemEvent(action, path);
        // Runs on whatever thread native code uses for callbacks. Locking the listener set keeps
        // add and remove from changing it during iteration, and listeners run while the lock is
        // held.
        synchronized (fileSystemListeners) {
            for (IFileSystemEventListener listener : fileSystemListeners) {
                listener.handle(event);
            }
        }
    }

    private FileSystemEvent makeFileSystemEvent(final WinDef.DWORD action, WString path) {
        final FileSystemEvent fileSystemEvent = new FileSystemEvent(this, action.intValue(), path.toString());
        return fileSystemEvent;
    }

    @Override
    public synchronized boolean addPath(final File path, final boolean watchChildren) {
        if (terminated.get()) {
            return false;
        }

        // Paths are matched by absolute path ignoring case, so C:\Data and c:\data count as one
        // watch, and the second add returns true without a native call.
        if (watchedPaths.stream().anyMatch((item) -> (path.getAbsolutePath().equalsIgnoreCase(item.getPath().getAbsolutePath())))) {
            return true;
        }
        final WatchedPath newWatch = new WatchedPath(path);
        watchedPaths.add(newWatch);
        // The option flags are narrowed to int to serve as the native notification filter.
        watcherManager.StartWatchingDirectory(nativeFileWatcher, newWatch.getWidePath(), watchChildren, (int)options.getFlags());
        return true;

    }

    @Override
    public synchronized boolean removePath(final File path) {
        if (terminated.get()) {
            return false;
        }

        Optional<WatchedPath> toRemove = watchedPaths.stream().filter(item -> (path.getAbsolutePath().equalsIgnoreCase(item.getPath().getAbsolutePath()))).findFirst();
        // Removing a path that is not watched counts as success.
        if (toRemove.isEmpty()) {
            return true;
        }

        return removePath(toRemove.get());
    }

    /**
     * Stops the native watch using the same wide string that started it, then drops the path from
     * the set.
     */
    private synchronized boolean removePath(WatchedPath path) {
        if (terminated.get()) {
            return false;
        }

        watcherManager.StopWatchingDirectory(nativeFileWatcher, path.getWidePath());
        watchedPaths.remove(path);
        return true;
    }

    @Override
    public boolean removeAllWatchedPaths() {
        if (terminated.get()) {
            return false;
        }

        boolean allRemoved = true;
        // Iterates over a copy because removePath removes entries from watchedPaths during the
        // loop.
        Set<WatchedPath> currentWatchedPaths = new HashSet<>(watchedPaths);
        for (WatchedPath path : currentWatchedPaths) {
            if (!removePath(path)) {
                allRemoved = false;
            }
        }

        return allRemoved;
    }

    @Override
    public synchronized boolean terminate() {
        if (terminated.get()) {
            return false;
        }
        // The native watcher is freed before the flag is set. Because the method is synchronized,
        // a second call sees the flag and returns false.
        watcherManager.TerminateAndFree(nativeFileWatcher);
        watchedPaths.clear();
        return terminated.compareAndSet(false, true);
    }

    @Override
    public boolean isTerminated() {
        return terminated.get();
    }

    @Override
    public void addFileSysteEventListener(IFileSystemEventListener listener) {
        synchronized (fileSystemListeners) {
            fileSystemListeners.add(listener);
        }
    }

    @Override
    public void removeFileSystemEventListener(IFileSystemEventListener listener) {
        synchronized (fileSystemListeners) {
            fileSystemListeners.remove(listener);
        }
    }
}
