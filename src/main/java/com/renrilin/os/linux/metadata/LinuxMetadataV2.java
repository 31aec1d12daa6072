/*
 * Adds a change time to the Linux uid, gid and mode metadata, with its own metadata id and a
 * toString that wraps the parent's output.
 */
package com.renrilin.os.linux.metadata;

public class LinuxMetadataV2 extends LinuxMetadataV1 {
  private static final long serialVersionUID = -2042554646853111917L;

  private long cTime;

  @Override
  public short getMetadataId() {
    return 12179;
  }

  public long getCTime() {
    return cTime;
  }

  public void setCTime(long time) {
    cTime = time;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();

    b.append("LinuxMetadataV2[");
    // Nests the parent's bracketed text, so the output reads LinuxMetadataV2[LinuxMetadataV1[...],
    // cTime = ...].
    b.append(super.toString());
    b.append(", cTime = ").append(cTime);
    b.append("]");

    return b.toString();
  }
}
