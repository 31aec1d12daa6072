/*
 * Fixed lists of file extensions, without dots, for three validation scopes. Each mode repeats the
 * previous mode's extensions and adds more.
 */
package com.renrilin.manifest;

public enum ValidationMode {

    JARS_ONLY("jar"),
    JARS_AND_NATIVE_LIBS("jar", "dll", "so", "dylib"),
    JARS_AND_ALL_NATIVE("jar", "dll", "so", "dylib", "exe", "cmd", "bat");

    private final String[] fileExtensions;

    ValidationMode(final String... fileExtensions) {
        this.fileExtensions = fileExtensions;
    }

    public String[] getFileExtensions() {
        return fileExtensions;
    }
}
