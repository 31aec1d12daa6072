/*
 * Callbacks for a copy run: job updates, saving, and an interruption check.
 */
package com.renrilin.io;

public interface IFileCopierWatcher {
    void notify(CopyJob job);

    void save();

    boolean isInterrupted();
}
