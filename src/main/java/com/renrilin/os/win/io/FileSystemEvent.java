package com.renrilin.os.win.io;

import java.util.EventObject;

/**
 * A change that the Windows directory watcher reported: the action (FILE_ACTION_ADDED 1, REMOVED 2, MODIFIED 3,
 * RENAMED_OLD_NAME 4, RENAMED_NEW_NAME 5) and the path it concerns.
 */
public class FileSystemEvent extends EventObject {
    private static final long serialVersionUID = 3387417915387021431L;

    /**
     * The raw code is stored unchecked; callers compare it with the values listed above.
     */
    private final int action;
    private final String path;

    public FileSystemEvent(Object source, int action, String path) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.action = action;
        this.path = path;
    }

    public int getAction() {
        return action;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "FileSystemEvent[action=" + action + ", path=" + path + "]";
    }
}
