/*
 * Checked exception for archive key failures, with a message and an optional cause.
 */
package com.renrilin.archive.key;

public class ArchiveKeyException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public ArchiveKeyException(String msg) {
        super(msg);
    }

    public ArchiveKeyException(String msg, Throwable t) {
        super(msg, t);
    }
}
