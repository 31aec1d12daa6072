package com.renrilin.os.win.io;

import com.renrilin.io.IResourceFile;

import java.io.File;

/**
 * A named (alternate data) stream of an NTFS file, {@code file:stream}. Its length is given, as File cannot measure
 * a stream.
 */
public class NamedStreamFile extends File implements IResourceFile {
    private static final long serialVersionUID = -2716441652512377094L;

    /**
     * Fixed at construction, so length() does not follow later writes to the stream.
     */
    private final long length;

    public NamedStreamFile(String path, long length) {
        super(path);
        this.length = length;
    }

    @Override
    public long length() {
        return length;
    }
}
