/*
 * Watcher whose notify and save do nothing and whose isInterrupted always returns false.
 */
package com.renrilin.io;

public class NullFileCopierWatcher implements IFileCopierWatcher {
    public void notify(CopyJob e) {
        /* do nothing */
    }

    public void save() {
        /* do nothing */
    }

    public boolean isInterrupted() {
        return false;
    }
}
