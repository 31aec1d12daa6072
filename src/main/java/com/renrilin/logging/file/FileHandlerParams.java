package com.renrilin.logging.file;

import java.io.Serializable;
import java.util.Objects;

/**
 * The parameters of a log file handler, as {@link java.util.logging.FileHandler} takes them: the file name pattern, the
 * size limit of one file in bytes (0 for none), the number of files to rotate through, and whether to append to an
 * existing file. The no-arg form holds that handler's defaults.
 */
public class FileHandlerParams implements Serializable {

    private static final long serialVersionUID = 6502436911385806214L;

    private String pattern;
    private int limit;
    private int count;
    private boolean append;

    public FileHandlerParams() {
        // The defaults of java.util.logging.FileHandler: javaN.log in the user's home (%h, with %u
        // a unique number), no size limit, one file, and overwrite instead of append.
        this("%h/java%u.log", 0, 1, false);
    }

    public FileHandlerParams(String pattern, int limit, int count, boolean append) {
        this.pattern = pattern;
        this.limit = limit;
        this.count = count;
        this.append = append;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so a subclass instance with the same four values is equal.
        if (!(obj instanceof FileHandlerParams)) {
            return false;
        }
        FileHandlerParams other = (FileHandlerParams) obj;
        // Compares the same four fields that hashCode uses. pattern may be null on both sides.
        return limit == other.limit && count == other.count && append == other.append
                && Objects.equals(pattern, other.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, limit, count, append);
    }

    @Override
    public String toString() {
        return "FileHandlerParams [pattern=" + pattern + ", limit=" + limit + ", count=" + count + ", append=" + append + "]";
    }
}
