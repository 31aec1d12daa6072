/*
 * Event for a newly created file or directory; FileEvent handles path normalization and the
 * directory flag.
 */
package com.renrilin.io.filewatcher.events;

public class FileCreatedEvent extends FileEvent {
    private static final long serialVersionUID = -4724981650181257476L;

    public FileCreatedEvent(String filepath, Boolean directory) {
        super(filepath, directory);

    }

}
