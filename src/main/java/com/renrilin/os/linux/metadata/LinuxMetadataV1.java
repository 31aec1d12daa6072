/*
 * Holds the POSIX owner ids and mode bits recorded for a file on Linux, tagged with a fixed
 * metadata id and the Linux OS code.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

public class LinuxMetadataV1 extends AMetadata {
  private static final long serialVersionUID = 160162041833844590L;

  private long uid;
  private long gid;
  private int mode;

  @Override
  public short getMetadataId() {
    // Fixed id for this layout; the V2 subclass returns its own id, so the two can be told apart.
    return -4242;
  }

  @Override
  public Os getOsCode() {
    return Os.Linux;
  }

  public long getUid() {
    return uid;
  }

  public void setUid(long uid) {
    this.uid = uid;
  }

  public long getGid() {
    return gid;
  }

  public void setGid(long gid) {
    this.gid = gid;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public boolean isSymlink() {
    // Masks the POSIX file-type bits (S_IFMT) of mode and compares them with the symlink type,
    // S_IFLNK; permission bits do not affect the result.
    int type = mode & 0xF000;
    return type == 0xA000;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();

    b.append("LinuxMetadataV1[");
    b.append("uid = ").append(uid);
    b.append(", gid = ").append(gid);
    // Mode is shown in decimal and then in octal, for example 33188(100644) for a regular file
    // with rw-r--r--.
    b.append(", mode(octal) = ").append(mode).append("(").append(Integer.toOctalString(mode)).append(")");
    b.append("]");

    return b.toString();
  }
}
