package com.renrilin.io;

import java.io.File;

/**
 * FileCopierFreeSpaceCalculator's primary function is to calculate whether there is enough
 * free space to copy a file.
 */
public interface FileCopierFreeSpaceCalculator {
    /**
     * Checks to see if there is sufficient free space to complete a copy to destinationFile
     * @param destinationFile destination file to be copied to
     * @param size size of file being copied
     * @return true if there is enough space to copy file
     */
    boolean isFreeSpace(File destinationFile, long size);
}
