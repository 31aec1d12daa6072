/*
 * Tells a file copier whether the destination's volume has room, using DiskSpace.
 */
package com.renrilin.os;

import com.renrilin.io.FileCopierFreeSpaceCalculator;

import java.io.File;

/**
 * Checks free space for the volume
 */
public class VolumeFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {

    @Override
    public boolean isFreeSpace(File destinationFile, long size) {
        DiskSpace diskSpace = new DiskSpace(destinationFile);
        // Comparison is strict, so free space exactly equal to size counts as not enough.
        return diskSpace.getFreeSpace() > size;
    }
}
