/*
 * Binds static native methods to the file-watcher library through JNA direct mapping. The static
 * initializer picks the library by process architecture, loads it and registers this class, and it
 * runs on first use of the class.
 */
package com.renrilin.os.win.io.c42WindowsFileWatcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class WatcherManagerDriver {

    private static final Logger log = LoggerFactory.getLogger(WatcherManagerDriver.class, "WatcherManagerDriver::");

    static {
        log.info("Initializing WatcherManagerDriver");
        String libName = getLibraryName();
        log.info("Loading WatcherManagerDriver driver library: '{}'", libName);
        NativeLibrary library = NativeLibrary.getInstance(libName);
        log.info("Library loaded: {}", library != null);
        // Direct mapping binds each native method below to the library export of the same name, so
        // it must run before any of them is called.
        Native.register(WatcherManagerDriver.class, library);
        log.info("Registered WatcherManagerDriver");
    }

    public static String getLibraryName() {
        // A 64-bit process loads the library name ending in 64.
        return SystemProperties.isArch64bit() ? "c42WindowsFileWatcher64" : "c42WindowsFileWatcher";
    }

    public static native Pointer MakeWatcher(int max_queue_size, IWatcherManager.file_event_callback callback);
    public static native void TerminateAndFree(Pointer watcher);
    public static native void StartWatchingDirectory(Pointer watcher, WString widePath, boolean watch_children, int notification_filter);
    public static native void StopWatchingDirectory(Pointer watcher, WString widePath);
}
