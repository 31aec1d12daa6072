/*
 * Checks disk space figures for a temporary directory against java.io.File, and shows that a file
 * system giving no statistics yields UNKNOWN_VALUE for every figure. It also checks root volume
 * discovery on a Linux host with the single root '/'.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class DiskSpaceTest {

    @Test
    void diskSpaceOfThisDisk(@TempDir File dir) {
        DiskSpace space = new DiskSpace(dir);
        assertEquals(dir.getTotalSpace(), space.getTotalSpace());
        // other processes may write meanwhile
        assertEquals(dir.getUsableSpace(), space.getFreeSpace(), 256L << 20);
        assertEquals(space.getTotalSpace() - space.getFreeSpace(), space.getUsedSpace());
        assertTrue(space.getCapacityRatio() > 0 && space.getCapacityRatio() <= 1, space.toString());

        VolumeFreeSpaceCalculator calc = new VolumeFreeSpaceCalculator();
        assertTrue(calc.isFreeSpace(dir, 1));
        // Asking for the whole disk size fails because part of it is already used.
        assertFalse(calc.isFreeSpace(dir, space.getTotalSpace()));
    }

    @Test
    void unknownDiskStatsStayUnknown(@TempDir File dir) {
        // A stub file system that reports no statistics for any drive.
        IFileSystem none = new IFileSystem() {
            public int getDriveType(File driveToCheck) {
                return 0;
            }

            public Optional<DiskStats> getDiskStats(File topdrive) {
                return Optional.empty();
            }
        };
        DiskSpace space = new DiskSpace(dir, none);
        assertEquals(DiskSpace.UNKNOWN_VALUE, space.getFreeSpace());
        assertEquals(DiskSpace.UNKNOWN_VALUE, space.getUsedSpace());
        assertEquals(DiskSpace.UNKNOWN_VALUE, space.getCapacityRatio());
    }

    @Test
    void rootsOfLinuxAreTheFileSystemRoot() {
        List<Volume> roots = RootPaths.getRootFiles();
        // Assumes a Linux host: one volume with an empty name, rooted at '/'.
        assertEquals(List.of(new Volume("", new File("/"))), roots);
        assertEquals(roots, RootPaths.getFixedRootFiles());
        RootPaths rootPaths = RootPaths.getRootPaths();
        assertTrue(rootPaths.hasRoot(new Path("/tmp/x.txt", false)));
        assertTrue(rootPaths.hasRootOnDisk(new Path("/tmp/x.txt", false)));
        assertEquals("/", new RootPathsUtility().getRoot(rootPaths.getPaths(), new Path("/tmp/x.txt", false))
            .get().getComparePath());
    }
}
