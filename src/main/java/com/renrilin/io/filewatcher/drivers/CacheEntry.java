/*
 * Holds the cached state of one polled path: its file, its parent, the last-modified time seen,
 * and, for a directory watched recursively, the set of children already known.
 */
package com.renrilin.io.filewatcher.drivers;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;

class CacheEntry implements Serializable {

    private static final long serialVersionUID = -4569592076632169556L;

    boolean isDirectory = false;

    File file;

    long modified;

    HashSet<File> fileList = null;

    boolean watchSubDirs = true;

    File parentFolder;

    CacheEntry(File parent, File f, boolean subDirs, boolean recordModified) {
        parentFolder = parent;
        watchSubDirs = subDirs;
        file = f;
        // When not recorded, modified stays 0, so the first poll sees a difference and scans the
        // entry.
        if (recordModified) {
            modified = f.lastModified();
        }
        if (f.isDirectory()) {
            isDirectory = true;
            if (watchSubDirs) {
                File[] children = f.listFiles();
                // The set starts empty; listFiles only sizes it, and gives capacity 0 when it
                // returns null.
                fileList = new HashSet<File>(children == null ? 0 : children.length);
            }
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
