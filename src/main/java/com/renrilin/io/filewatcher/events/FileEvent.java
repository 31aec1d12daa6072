/*
 * Base event for one file system path plus a directory flag. The path is NFC-normalized before it
 * becomes the event source, and filepath is read back from getSource so both hold the same string.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

import java.io.File;
import java.text.Normalizer;

public class FileEvent extends Event {
    private static final long serialVersionUID = 1452600863793097060L;

    private final String filepath;
    private final Boolean directory;

    public FileEvent(String filepath, Boolean directory) {
        // Normalizer.normalize throws NullPointerException on a null path; directory is boxed and
        // may be null.
        super(Normalizer.normalize(filepath, Normalizer.Form.NFC));
        this.filepath = (String)this.getSource();
        this.directory = directory;

    }

    public String getFilepath() {
        return filepath;
    }

    public Boolean getDirectory() {
        return directory;
    }

    public File asFile() {
        return new File(getFilepath());
    }

    @Override
    public String toString() {
        return super.toString() + ", filepath=" + filepath + ", directory=" + directory;
    }

}
