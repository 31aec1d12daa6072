/*
 * Plain value record of file status fields, plus helpers that decode the mode word. File type is
 * the four bits under mask 0xF000, compared against the usual S_IF* codes. Permissions are the
 * nine low bits, in owner, group and world order, each as read, write and execute. toString
 * renders every field, with dates in the default locale's long date-time format.
 */
package com.renrilin.jna.types;

import java.text.DateFormat;
import java.util.Date;

public class Stat {
    private long deviceId;
    private long inode;
    private int mode;
    private int hardLinkCount;
    private int uid;
    private int gid;
    private long specialDeviceId;
    private long size;
    private long blockSize;
    private long blocks;
    private Date atime;
    private Date mtime;
    private Date ctime;

    /**
     * Parameters come in the order atime, ctime, mtime, which differs from the field order;
     * swapping the arguments swaps timestamps without any error.
     */
    public Stat(long st_dev, long st_ino, int st_mode, int st_nlink, int st_uid, int st_gid, long st_rdev, long st_size, long st_blksize, long st_blocks, Date st_atime, Date st_ctime, Date st_mtime) {
        this.deviceId = st_dev;
        this.inode = st_ino;
        this.mode = st_mode;
        this.hardLinkCount = st_nlink;
        this.uid = st_uid;
        this.gid = st_gid;
        this.specialDeviceId = st_rdev;
        this.size = st_size;
        this.blockSize = st_blksize;
        this.blocks = st_blocks;
        this.atime = st_atime;
        this.ctime = st_ctime;
        this.mtime = st_mtime;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getInode() {
        return inode;
    }

    public int getMode() {
        return mode;
    }

    public int getHardLinkCount() {
        return hardLinkCount;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public long getSpecialDeviceId() {
        return specialDeviceId;
    }

    public long getSize() {
        return size;
    }

    public Date getAtime() {
        return atime;
    }

    public Date getCtime() {
        return ctime;
    }

    public Date getMtime() {
        return mtime;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public long getBlocks() {
        return blocks;
    }

    @Override public String toString() {
        // Output depends on the JVM default locale and time zone, so the same Stat prints
        // differently on different machines.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        StringBuffer buff = new StringBuffer();
        buff.append("Stat: ");
        buff.append("deviceID: ");
        buff.append(deviceId);
        buff.append(", inode: ");
        buff.append(inode);
        buff.append(", mode: ");
        buff.append(mode);
        buff.append(", hardLinkCount: ");
        buff.append(hardLinkCount);
        buff.append(", uid: ");
        buff.append(uid);
        buff.append(", gid: ");
        buff.append(gid);
        buff.append(", specialDeviceId: ");
        buff.append(specialDeviceId);
        buff.append(", size: ");
        buff.append(size);
        buff.append(", blockSize: ");
        buff.append(blockSize);
        buff.append(", blocks: ");
        buff.append(blocks);
        buff.append(", atime: ");
        buff.append(format.format(atime));
        buff.append(", ctime: ");
        buff.append(format.format(ctime));
        buff.append(", mtime: ");
        buff.append(format.format(mtime));
        return buff.toString();

    }

    public boolean isSocket() {
        // Each type check compares the same masked nibble to a different code, so at most one of
        // them is true for a given mode.
        return (getMode() & 0xF000) == 0xC000;
    }

    public boolean isSymlink() {
        // The symlink code 0xA000 shares a bit with the regular-file code 0x8000, which is why the
        // full masked compare is used rather than a single-bit test.
        return (getMode() & 0xF000) == 0xA000;
    }

    public boolean isFile() {
        // Example: mode 0x81A4 (octal 100644) masks to 0x8000, a regular file.
        return (getMode() & 0xF000) == 0x8000;
    }

    public boolean isBlockDevice() {
        return (getMode() & 0xF000) == 0x6000;
    }

    public boolean isDirectory() {
        return (getMode() & 0xF000) == 0x4000;
    }

    public boolean isCharacterDevice() {
        return (getMode() & 0xF000) == 0x2000;
    }

    public boolean isFIFO() {
        return (getMode() & 0xF000) == 0x1000;
    }

    public boolean isOwnerReadable() {
        // 0x0100 is octal 0400; with mode 0x81A4, owner read and write are set but not execute.
        return (getMode() & 0x0100) == 0x0100;
    }

    public boolean isOwnerWritable() {
        return (getMode() & 0x0080) == 0x0080;
    }

    public boolean isOwnerExecutable() {
        return (getMode() & 0x0040) == 0x0040;
    }

    public boolean isGroupReadable() {
        // Group bits are 0x0038 (octal 070); mode 0x81A4 has only group read.
        return (getMode() & 0x0020) == 0x0020;
    }

    public boolean isGroupWritable() {
        return (getMode() & 0x0010) == 0x0010;
    }

    public boolean isGroupExecutable() {
        return (getMode() & 0x0008) == 0x0008;
    }

    public boolean isWorldReadable() {
        // World bits are the lowest three; mode 0x81A4 gives world read only.
        return (getMode() & 0x0004) == 0x0004;
    }

    public boolean isWorldWritable() {
        return (getMode() & 0x0002) == 0x0002;
    }

    public boolean isWorldExecutable() {
        return (getMode() & 0x0001) == 0x0001;
    }
}
