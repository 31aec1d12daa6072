/*
 * A PathV3 that also carries the FileId it was restored with. getFileId returns that stored value,
 * and toString appends it after a semicolon.
 */
package com.renrilin.io.path;

public class RestorePath extends PathV3 {

    private static final long serialVersionUID = -8783737187543593891L;

    private final FileId fileId;

    public RestorePath(String safePath, boolean isDirectory, com.renrilin.io.path.FileId fileId) {
        super(safePath, isDirectory);
        this.fileId = fileId;
    }

    @Override
    public com.renrilin.io.path.FileId getFileId() {
        return fileId;
    }

    @Override
    public String toString() {
        return super.toString() + ";" + fileId;
    }
}
