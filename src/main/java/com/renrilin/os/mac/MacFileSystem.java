/*
 * Reports free and total space for the file system that holds a file, through the Darwin
 * platform's statvfs binding; drive type is not supported.
 */
package com.renrilin.os.mac;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.os.DiskStats;
import com.renrilin.os.IFileSystem;

import java.io.File;
import java.util.Optional;

/**
 * Java versions of native functions on which calculation of file system free/max space depends.
 *
 */
public class MacFileSystem implements IFileSystem {
  @Override
  public int getDriveType(File file) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<DiskStats> getDiskStats(File file) {
    // A null file or a missing Darwin platform gives an empty Optional rather than an exception.
    if (file == null) {
      return Optional.empty();
    }

    String path = file.getAbsolutePath();
    DarwinPlatform platform = PlatformFactory.getDarwinPlatform();
    if (platform == null) {
      return Optional.empty();
    }
    Statvfs stats = platform.statvfs(path);
    // Both byte counts are scaled by the fragment size, not the preferred block size, because
    // f_bavail and f_blocks are counted in fragments.
    long blockSize = stats.getFrsize(); // fragment size in bytes
    // Free space uses f_bavail, the blocks open to unprivileged users, so it can be lower than the
    // raw free count.
    long freeBytes = blockSize * stats.getBavail();
    long totalBytes = blockSize * stats.getBlocks();

    return Optional.of(new DiskStats(freeBytes, totalBytes));
  }
}
