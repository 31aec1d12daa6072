/*
 * Exposes two static Apache Commons IO calls as instance methods.
 */
package com.renrilin.io;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class FileUtilsService {

    public Collection<File> listFiles(final File directory, final IOFileFilter filter) {
        // A null directory filter keeps the search to the top level, so subdirectories are not
        // descended.
        return FileUtils.listFiles(directory, filter, null);
    }

    /**
     * Returns false instead of throwing when deletion fails or the file is null.
     */
    public boolean deleteQuietly(final File file) {
        return FileUtils.deleteQuietly(file);
    }

}
