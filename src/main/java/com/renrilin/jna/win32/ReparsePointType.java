package com.renrilin.jna.win32;

/**
 * Differentiates between multiple types (mount point, symlink, etc) of Windows
 * reparse points.
 */
public enum ReparsePointType {
    /**
     * SYMLINK and MOUNT_POINT each map to a single reparse tag. Every other tag becomes OTHER.
     */
    SYMLINK,
    MOUNT_POINT,
    OTHER, // Will include IO_REPARSE_TAG_CSV, IO_REPARSE_TAG_DFS, IO_REPARSE_TAG_DRIVE_EXTENDER,
           // IO_REPARSE_TAG_CYMLINK, IO_REPARSE_TAG_NFS, IO_REPARSE_TAG_WIM and more
    NOT_A_REPARSE_POINT // File exists but is not a reparse point (mount point, symlink, etc)
}
