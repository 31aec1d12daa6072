/*
 * Event for a modified file or directory; FileEvent handles path normalization and the directory
 * flag.
 */
package com.renrilin.io.filewatcher.events;

public class FileModifiedEvent extends FileEvent {
    private static final long serialVersionUID = -1912671856450452928L;

    public FileModifiedEvent(String filepath, Boolean directory) {
        super(filepath, directory);

    }

}
