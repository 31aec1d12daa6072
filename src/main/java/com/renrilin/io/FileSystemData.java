/*
 * Answers case-sensitivity questions from the host operating system alone, taken from system
 * properties or passed in.
 */
package com.renrilin.io;

import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class FileSystemData implements IFileSystemData {

    private final Os hostOs;

    public FileSystemData() {
        this(SystemProperties.getOs());
    }

    public FileSystemData(Os hostOs) {
        this.hostOs = hostOs;
    }

    @Override
    public boolean isCaseSensitive(Path path) {
        // The path is not consulted: the answer is true only on Linux and false on every other
        // host.
        if (hostOs.equals(Os.Linux)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isCaseSensitive(String filesystemType) {
        return isCaseSensitive((Path) null);
    }

}
