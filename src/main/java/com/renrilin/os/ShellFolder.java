/*
 * Resolves Windows known folders, identified by GUID, to paths through JNA's Shell32Util. Each
 * instance looks up its path once, in the constructor, and then keeps it. The two constants are
 * resolved when the class initializes.
 */
package com.renrilin.os;

import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Shell32Util;

/**
 * A Windows known folder, identified by its GUID, whose path is resolved through the shell.
 */
public class ShellFolder {

    public static final ShellFolder PROGRAMDATA = new ShellFolder("62AB5D82-FDC1-4DC3-A9DD-070D1D495D97");
    public static final ShellFolder LOCAL_APPDATA = new ShellFolder("F1B32785-6FBA-4FCF-9D55-7B8E7F157091");
    private Guid.GUID folderGuid;
    private boolean isVirtual;
    private String absolutePath;

    private ShellFolder(final String folderGuid) {
        this(folderGuid, false);
    }

    private ShellFolder(final String folderGuid, final boolean isVirtual) {
        this.folderGuid = new Guid.GUID(folderGuid);
        this.isVirtual = isVirtual;
        // Later calls to getAbsolutePath return this stored string without asking the shell again.
        this.absolutePath = Shell32Util.getKnownFolderPath(this.folderGuid);
    }

    public boolean isVirtual() {
        return this.isVirtual;
    }

    public String getAbsolutePath() {
        return this.absolutePath;
    }

}
