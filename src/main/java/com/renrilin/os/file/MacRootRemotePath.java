package com.renrilin.os.file;

import java.io.File;

/**
 * A path object that represents an absolute path with a "name" that differs from the path.
 */
public class MacRootRemotePath extends RemotePath {

    private static final long serialVersionUID = -5102641476353551907L;
    /**
     * Returned by getName in place of the last path element, so a root can show a display name.
     */
    private final String name;

    public MacRootRemotePath(String name, File file) {
        // Always a directory, and built from the absolute path, so a relative File is resolved
        // against the working directory.
        super(file.getAbsolutePath(), true);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
