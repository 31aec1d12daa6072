package com.renrilin.io;

import java.io.File;

/**
 * NullFileCopierFreeSpaceCalculator calculates that there will always be sufficient disk space is available.
 *
 *
 */
public class NullFileCopierFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {

    @Override
    public boolean isFreeSpace(final File destinationFile, final long size) {
        // Ignores both arguments, so a copy is never blocked for space.
        return true;
    }

}
