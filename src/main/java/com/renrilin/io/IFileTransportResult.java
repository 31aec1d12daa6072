package com.renrilin.io;

import com.renrilin.utils.Stopwatch;

/**
 * Returns the result of a file upload/download transport request
 * 
 */
public interface IFileTransportResult {
    /**
     * Timing comes from the Stopwatch, size from getIOBytes.
     */
    public Stopwatch getSt();

    public long getIOBytes();

}
