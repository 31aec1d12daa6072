/*
 * Case-sensitivity queries, either for a path or for a named filesystem type.
 */
package com.renrilin.io;

import com.renrilin.io.path.Path;

public interface IFileSystemData {
    public boolean isCaseSensitive(Path path);

    public boolean isCaseSensitive(String filesystemType);
}
