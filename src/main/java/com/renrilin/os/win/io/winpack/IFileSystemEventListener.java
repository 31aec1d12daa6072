/*
 * Receives each file-system event a watcher dispatches, with one call per event.
 */
package com.renrilin.os.win.io.winpack;

import com.renrilin.os.win.io.FileSystemEvent;

import java.util.EventListener;

public interface IFileSystemEventListener extends EventListener {
    void handle(FileSystemEvent event);
}
