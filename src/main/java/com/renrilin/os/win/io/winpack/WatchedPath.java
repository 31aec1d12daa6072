/*
 * Pairs a watched File with its absolute path as a wide string, which is the form the native
 * watcher calls take.
 */
package com.renrilin.os.win.io.winpack;

import com.sun.jna.WString;

import java.io.File;

public class WatchedPath {
    final private File path;
    final private WString widePath;

    public WatchedPath(File path) {
        this.path = path;
        // Computed once, so the start and stop calls pass the same absolute path.
        this.widePath = new WString(path.getAbsolutePath());
    }

    public File getPath() { return path; }

    public WString getWidePath() { return widePath; }

    /**
     * Equality compares only the File, not the wide string.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WatchedPath) {
            return this.path.equals(((WatchedPath) obj).path);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + path.hashCode();
        result = prime * result + widePath.hashCode();
        return result;
    }
}
