package com.renrilin.jna.mac;

import com.sun.jna.Native;

/**
 * The file type lookup of the product's native library on macOS ("cpnative", as {@link com.renrilin.io.mac.MacFileUtility}
 * binds it), by direct mapping. It answers one of the {@code com.renrilin.os.file.FileStat.Type} values for a path.
 */
public final class MacFileTypeUtility {

    static {
        // Direct mapping: the native method below is bound when this class loads, so a missing
        // library fails class initialization, not the first call.
        Native.register(MacFileTypeUtility.class, "cpnative");
    }

    private MacFileTypeUtility() {
    }

    /**
     * Returns one of the FileStat.Type values as a byte.
     */
    public static native byte c42_incomplete_file_type_for_path(String path);
}
