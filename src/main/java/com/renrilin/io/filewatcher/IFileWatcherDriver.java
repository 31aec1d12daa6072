package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

/**
 * A FileWatcherDriver sends file change event notifications to a FileWatcher.
 * 
 */
public interface IFileWatcherDriver {

    /**
     * Called by the FileWatcher constructor so that the driver knows which watcher receives its
     * change notifications.
     */
    void setFileWatcher(FileWatcher watcher);

    void startWatching(Collection<File> roots, boolean recursive) throws Exception;

    /**
     * Takes the same root collection form that startWatching accepts.
     */
    void stopWatchingAll(Collection<File> roots);

    void stop();

    void wakeup();

    void watchDirectory(File dir);

    /**
     * Sets the additional list of exclusions to be used by this FileWatcherDriver. Ignore any exclusions that are
     * unsupported. The default behavior is to ignore all exclusions.
     * 
     * @param exclusionPaths exclusions to use
     */
    default void setExclusions(Collection<String> exclusionPaths) {

    }

}
