/*
 * Progress and cancellation callbacks for a zip run.
 */
package com.renrilin.io;

import java.io.File;

public interface IZipCallBack {
    public void zipUpdate(long bytesProcessed);

    public void fileStarted(File file);

    public boolean isCanceled();

}
