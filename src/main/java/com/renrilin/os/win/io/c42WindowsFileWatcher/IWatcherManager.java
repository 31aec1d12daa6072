/*
 * Native watcher API: MakeWatcher returns a handle that the other calls take, and TerminateAndFree
 * releases it.
 */
package com.renrilin.os.win.io.c42WindowsFileWatcher;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

public interface IWatcherManager {
    /**
     * Called back once per file event with the raw event code and a wide-string path.
     */
    interface file_event_callback extends Callback {
        void apply(final WinDef.DWORD event, final WString widePath);
    }

    Pointer MakeWatcher(final int max_queue_size, final file_event_callback callback);
    void TerminateAndFree(final Pointer watcher);
    void StartWatchingDirectory(Pointer watcher, WString widePath, boolean watch_children, final int notification_filter);
    void StopWatchingDirectory(Pointer watcher, WString widePath);
}
