/*
 * File filter that accepts a file when a regular expression matches the whole of either its name
 * or its absolute path, as returned by FileUtility.fixSeparators. It can also be limited to plain
 * files or to directories. The builder-style methods set flags in place and return the same
 * filter, so calls chain before use.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class PatternFileFilter implements FileFilter {
    private boolean filesOnly = false;

    private boolean dirsOnly = false;

    private boolean nameOnly = false;

    private final Pattern pattern;

    public PatternFileFilter(String patternRegex) {
        pattern = Pattern.compile(patternRegex);
    }

    public PatternFileFilter nameOnly() {
        nameOnly = true;
        return this;
    }

    public PatternFileFilter dirsOnly() {
        dirsOnly = true;
        filesOnly = false;
        return this;
    }

    /**
     * filesOnly and dirsOnly clear each other, so the later call wins.
     */
    public PatternFileFilter filesOnly() {
        filesOnly = true;
        dirsOnly = false;
        return this;
    }

    public boolean accept(File file) {
        if (filesOnly && !file.isFile()) {
            return false;
        }

        if (dirsOnly && !file.isDirectory()) {
            return false;
        }

        final String testString = nameOnly ? file.getName() : FileUtility.fixSeparators(file.getAbsolutePath());
        return pattern.matcher(testString).matches();
    }
}
