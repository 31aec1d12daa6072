/*
 * Event for a deleted file or directory; FileEvent handles path normalization and the directory
 * flag.
 */
package com.renrilin.io.filewatcher.events;

public class FileDeletedEvent extends FileEvent {
    private static final long serialVersionUID = 3738264852351383547L;

    public FileDeletedEvent(String filepath, Boolean directory) {
        super(filepath, directory);
    }

}
