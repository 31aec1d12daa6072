/*
 * Classifies a file as a symlink, a mount point, another kind of reparse point or none, using
 * native calls made through the Win32JnaUtility given to the constructor. getReparsePointType
 * prefixes the path and checks the reparse-point attribute. It then opens a handle to the reparse
 * point itself, reads its reparse data with FSCTL_GET_REPARSE_POINT and switches on the tag. Each
 * failed native step after the Windows check yields NOT_A_REPARSE_POINT rather than an exception,
 * and the handle is closed in a finally block.
 */
package com.renrilin.jna.win32;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.platform.win32.Ntifs;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinioctlUtil;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.Objects;

/**
 * Provides a mechanism for identifying a Windows file type (standard, 
 * reparse-point-mount-point, simlink) and an interface to the native
 * resources needed to identify that file type.
 */
public class ReparsePointUtility {

    private static final Logger log = LoggerFactory.getLogger(ReparsePointUtility.class);

    private final Win32JnaUtility jnaUtility;

    public ReparsePointUtility(Win32JnaUtility jnaUtility) {
        this.jnaUtility = Objects.requireNonNull(jnaUtility);
    }

    public ReparsePointType getReparsePointType(File file) {
        // The platform check comes before the null check, so off Windows even a null file gets
        // UnsupportedOperationException.
        if (!SystemProperties.isOs(Os.Windows)) {
            throw new UnsupportedOperationException("Reparse points are only supported on Windows"); //$NON-NLS-1$
        }

        Objects.requireNonNull(file);

        // The \\?\ form lifts the MAX_PATH limit, so long paths reach CreateFile intact.
        String path = jnaUtility.getPrefixedFilePath(file);
        log.trace("prefixed path={}", path);
        // Cheap attribute test that avoids opening a handle for ordinary files.
        if (!hasReparsePoint(path)) {
            log.warn("No reparse point found for path={}", path);
            return ReparsePointType.NOT_A_REPARSE_POINT;
        }

        WinNT.HANDLE handle = null;
        try {
            // FILE_FLAG_OPEN_REPARSE_POINT opens the link itself rather than its target.
            // FILE_FLAG_BACKUP_SEMANTICS is needed to open directories, and mount points are
            // directories.
            handle = jnaUtility.CreateFile(
                path,
                WinNT.FILE_READ_ATTRIBUTES,
                0x07,
                null,
                WinNT.OPEN_EXISTING,
                WinNT.FILE_FLAG_BACKUP_SEMANTICS | WinNT.FILE_FLAG_OPEN_REPARSE_POINT,
                null
            );
            // Read at once, before any other native call can overwrite the thread's last-error
            // value.
            int createFileResult = jnaUtility.GetLastError();

            if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle) || createFileResult != WinError.ERROR_SUCCESS) {
                // error creating handle
                log.warn("Unable to create a file handle for path={} error={}", path, jnaUtility.GetLastError());
                return ReparsePointType.NOT_A_REPARSE_POINT;
            }

            Ntifs.REPARSE_DATA_BUFFER reparseData = new Ntifs.REPARSE_DATA_BUFFER();
            IntByReference nBytesReturned = new IntByReference();
            // There is no input buffer; the output is written straight into the structure's native
            // memory, up to reparseData.size() bytes.
            boolean deviceIoControlSuccess = jnaUtility.DeviceIoControl(
                    handle,
                    WinioctlUtil.FSCTL_GET_REPARSE_POINT,
                    null,
                    0,
                    reparseData.getPointer(),
                    reparseData.size(),
                    nBytesReturned,
                    null);
            if (!deviceIoControlSuccess) {
                log.warn("Failed to call DeviceIoControl for path={} error={}", path, jnaUtility.GetLastError());
                return ReparsePointType.NOT_A_REPARSE_POINT;
            }
            // Copies the native memory into the Java fields; without it ReparseTag would keep its
            // default value.
            reparseData.read();

            switch(reparseData.ReparseTag){
                case  WinNT.IO_REPARSE_TAG_SYMLINK:
                    log.trace("Identified path={} as a symlink", path);
                    return ReparsePointType.SYMLINK;
                case  WinNT.IO_REPARSE_TAG_MOUNT_POINT:
                    log.trace("Identified path={} as a mount point", path);
                    return ReparsePointType.MOUNT_POINT;
                default:
                    log.trace("Identified path={} as a generic reparse mount", path);
                    return ReparsePointType.OTHER;
            }
        } finally {
            // Runs on every exit after the open attempt, including the early returns.
            if (handle != null) {
                // close the handle we opened
                jnaUtility.CloseHandle(handle);
            }
        }
    }

    /**
     * True when the FILE_ATTRIBUTE_REPARSE_POINT bit is set in the attributes; other bits are
     * ignored.
     */
    private boolean hasReparsePoint(String path) {
        int dwFileAttributes = jnaUtility.GetFileAttributes(path);
        log.trace("File attributes={} for path={}", dwFileAttributes, path);

        return ((dwFileAttributes & WinNT.FILE_ATTRIBUTE_REPARSE_POINT) == WinNT.FILE_ATTRIBUTE_REPARSE_POINT);
    }
}
