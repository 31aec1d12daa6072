package com.renrilin.os.win;

import com.renrilin.os.DiskStats;
import com.renrilin.os.IFileSystem;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.util.Optional;

/**
 * Drive types and disk space of Windows volumes, through Kernel32.
 */
public class WindowsFileSystem implements IFileSystem {
  /**
   * @return the DRIVE_* type of the drive (0 unknown, 1 no root dir, 2 removable, 3 fixed, 4 remote, 5 cdrom,
   *         6 ramdisk)
   */
  @Override
  public int getDriveType(File file) {
    // GetDriveType needs a trailing backslash, so "C:" is passed as "C:\".
    return Kernel32.INSTANCE.GetDriveType(rootPathName(file));
  }

  @Override
  public Optional<DiskStats> getDiskStats(File file) {
    // A null file gives empty rather than an exception.
    if (file == null) {
      return Optional.empty();
    }

    WinNT.LARGE_INTEGER freeBytesAvailable = new WinNT.LARGE_INTEGER();
    WinNT.LARGE_INTEGER totalBytes = new WinNT.LARGE_INTEGER();
    WinNT.LARGE_INTEGER totalFreeBytes = new WinNT.LARGE_INTEGER();
    // A failed call, e.g. for a path that does not exist, gives empty. freeBytesAvailable is the
    // space open to the calling user, which quotas can make smaller than totalFreeBytes.
    if (!Kernel32.INSTANCE.GetDiskFreeSpaceEx(file.getAbsolutePath(), freeBytesAvailable, totalBytes, totalFreeBytes)) {
      return Optional.empty();
    }

    return Optional.of(new DiskStats(freeBytesAvailable.getValue(), totalBytes.getValue()));
  }

  /**
   * GetDriveType wants the root directory with a trailing backslash, e.g. "C:\".
   */
  private static String rootPathName(File file) {
    String path = file.getPath();
    // A path already ending in a backslash is passed unchanged, so it is never doubled.
    return path.endsWith("\\") ? path : path + "\\";
  }
}
