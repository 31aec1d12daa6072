/*
 * Asynchronous file-system watcher: directories are added and removed by path, changes go to
 * registered listeners, and terminate ends watching.
 */
package com.renrilin.os.win.io.winpack;

import java.io.File;

public interface IAsyncFileSystemWatcher {
    boolean addPath(File path, boolean watchChildren);
    boolean removePath(File path);
    boolean removeAllWatchedPaths();
    boolean terminate();
    boolean isTerminated();
    void addFileSysteEventListener(IFileSystemEventListener listener);
    void removeFileSystemEventListener(IFileSystemEventListener listener);
}
