/*
 * Counts the bytes written through a ZipOutputStream and reports the running total to an optional
 * callback, which can also stop the write by reporting cancellation.
 */
package com.renrilin.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Wrapper for ZipOutputStream to provide callback progress mechanism.
 * 
 * 
 */
public class C42ZipOutputStream extends ZipOutputStream {

    private final IZipCallBack cb;
    private long bytesProcessed;

    /**
     * @param out
     */
    public C42ZipOutputStream(OutputStream out) {
        this(out, null);
    }

    /**
     * 
     * @param out
     * @param callback
     */
    public C42ZipOutputStream(OutputStream out, IZipCallBack callback) {
        super(out);
        this.cb = callback;
        this.bytesProcessed = 0;
    }

    /**
     * The total grows by len only after the chunk is written; on cancellation the exception is
     * thrown after that chunk, and zipUpdate is not called for it.
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        bytesProcessed += len;
        if (cb != null) {
            if (cb.isCanceled()) {
                throw new ZipCanceledException();
            }
            cb.zipUpdate(bytesProcessed);
        }
    }

}
