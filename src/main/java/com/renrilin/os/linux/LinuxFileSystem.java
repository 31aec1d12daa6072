/*
 * Asks the C library's statvfs for the file system that holds a file and turns the block counts
 * into free and total byte totals; drive type is not supported on this platform.
 */
package com.renrilin.os.linux;

import com.renrilin.os.DiskStats;
import com.renrilin.os.IFileSystem;
import com.sun.jna.platform.linux.LibC;

import java.io.File;
import java.util.Optional;

public class LinuxFileSystem implements IFileSystem {
  @Override
  public int getDriveType(File file) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<DiskStats> getDiskStats(File file) {
    LibC.Statvfs stats = new LibC.Statvfs();
    // statvfs returns 0 on success; any other result leaves the stats unset, so an empty Optional
    // is returned instead.
    if (LibC.INSTANCE.statvfs(file.getAbsolutePath(), stats) == 0) {
      long fBlock = stats.f_frsize.longValue();
      long totalBlocks = stats.f_blocks.longValue();
      long availBlocks = stats.f_bavail.longValue();

      // Free space uses f_bavail, the blocks open to unprivileged users; for example, 4096-byte
      // fragments times 1000 blocks gives 4,096,000 bytes.
      return Optional.of(new DiskStats(fBlock * availBlocks, fBlock * totalBlocks));
    }

    return Optional.empty();
  }
}
