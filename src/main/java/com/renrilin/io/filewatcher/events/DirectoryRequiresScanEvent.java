/*
 * Event naming a directory path, kept exactly as given with no normalization. Accessors wrap that
 * path as a File or as a PathV3 built with true as its second argument.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;
import com.renrilin.io.path.PathV3;

import java.io.File;

public class DirectoryRequiresScanEvent extends Event {

    private static final long serialVersionUID = -4280280414060491366L;

    final String path;

    public DirectoryRequiresScanEvent(String path) {
        super(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public File asFile() {
        return new File(path);
    }

    public PathV3 asPath(){
        return new PathV3(path, true);
    }

    @Override
    public String toString() {
        return "DirectoryRequiresScanEvent [path=" + path + "]";
    }
}
