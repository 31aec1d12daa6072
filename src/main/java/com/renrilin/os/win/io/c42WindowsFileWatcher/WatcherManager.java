/*
 * Adapter that forwards each call unchanged to the static native functions in
 * WatcherManagerDriver, so callers can depend on IWatcherManager and substitute another
 * implementation.
 */
package com.renrilin.os.win.io.c42WindowsFileWatcher;

import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class WatcherManager implements IWatcherManager {

    @Override
    public Pointer MakeWatcher(int max_queue_size, file_event_callback callback) {
        // Native code keeps calling this callback, and JNA requires the callback to stay strongly
        // referenced while it may be called.
        return WatcherManagerDriver.MakeWatcher(max_queue_size, callback);
    }

    @Override
    public void TerminateAndFree(Pointer watcher) {
        WatcherManagerDriver.TerminateAndFree(watcher);
    }

    @Override
    public void StartWatchingDirectory(Pointer watcher, WString widePath, boolean watch_children, int notification_filter) {
        WatcherManagerDriver.StartWatchingDirectory(watcher, widePath, watch_children, notification_filter);
    }

    @Override
    public void StopWatchingDirectory(Pointer watcher, WString widePath) {
        WatcherManagerDriver.StopWatchingDirectory(watcher, widePath);
    }
}
