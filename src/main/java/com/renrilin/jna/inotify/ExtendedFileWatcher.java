package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;

/**
 * Extends the {@link com.renrilin.io.filewatcher.FileWatcher} class with additional methods used only
 * by inotify.
 */
public abstract class ExtendedFileWatcher extends FileWatcher {

    /**
     * Called when a directory being watched is itself deleted.
     *
     * @param path the path of the directory
     * @param isDir true if the target is a directory
     */
    public abstract void fileSelfDeleted(String path, Boolean isDir);
}
