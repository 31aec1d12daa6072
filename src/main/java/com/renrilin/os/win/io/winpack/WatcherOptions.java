package com.renrilin.os.win.io.winpack;

import com.sun.jna.platform.win32.WinNT;

/**
 * The notify filter of a Windows directory watch: which kinds of change (FILE_NOTIFY_CHANGE_* flags) are reported.
 */
public class WatcherOptions {

    /**
     * Names, attributes, size, last write and security changes of files and directories
     */
    public static final long DEFAULT_FLAGS = WinNT.FILE_NOTIFY_CHANGE_FILE_NAME | WinNT.FILE_NOTIFY_CHANGE_DIR_NAME
        | WinNT.FILE_NOTIFY_CHANGE_ATTRIBUTES | WinNT.FILE_NOTIFY_CHANGE_SIZE | WinNT.FILE_NOTIFY_CHANGE_LAST_WRITE
        | WinNT.FILE_NOTIFY_CHANGE_SECURITY;

    /**
     * A bitwise OR of FILE_NOTIFY_CHANGE_* flags; it is not validated here.
     */
    private final long flags;

    /**
     * The default leaves out last-access and creation-time changes.
     */
    public WatcherOptions() {
        this(DEFAULT_FLAGS);
    }

    public WatcherOptions(long flags) {
        this.flags = flags;
    }

    public long getFlags() {
        return flags;
    }
}
