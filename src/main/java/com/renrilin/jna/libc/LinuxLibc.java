package com.renrilin.jna.libc;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * glibc calls used on Linux. The structures have the 64-bit glibc layout, which x86_64 and aarch64 share.
 */
public interface LinuxLibc extends Libc {

    int getrlimit(int resource, rlimit rlim);

    int statvfs(String path, statvfs buf);

    int uname(utsname buf);

    int inotify_init1(int flags);

    /**
     * Returns a watch descriptor or -1. Watching the same inode again returns the same descriptor
     * with its mask replaced.
     */
    int inotify_add_watch(int fd, String pathname, int mask);

    int inotify_rm_watch(int fd, int wd);

    /**
     * timeout is in milliseconds: -1 blocks, 0 returns at once. Returns the ready count, 0 on
     * timeout, or -1 on error.
     */
    int poll(pollfd.ByReference fds, NativeLong nfds, int timeout);

    String gnu_get_libc_version();

    /**
     * ssize_t read(int fd, void *buf, size_t count)
     */
    NativeLong read(int fd, Pointer buf, NativeLong count);

    default int read(int fd, Pointer buf, int count) {
        return read(fd, buf, new NativeLong(count)).intValue();
    }

    /**
     * ssize_t write(int fd, const void *buf, size_t count)
     */
    NativeLong write(int fd, Pointer buf, NativeLong count);

    default int write(int fd, Pointer buf, int count) {
        return write(fd, buf, new NativeLong(count)).intValue();
    }

    int close(int fd);

    /**
     * fds must have two elements: [0] is the read end, [1] the write end.
     */
    int pipe(int[] fds);

    /**
     * struct rlimit { rlim_t rlim_cur; rlim_t rlim_max; }
     */
    @Structure.FieldOrder({"rlim_cur", "rlim_max"})
    class rlimit extends Structure {
        // rlim_t is an unsigned long, so RLIM_INFINITY (all bits set) reads as -1.
        public NativeLong rlim_cur;
        public NativeLong rlim_max;
    }

    /**
     * struct statvfs: eleven unsigned longs and six ints of padding.
     */
    @Structure.FieldOrder({"f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_favail",
        "f_fsid", "f_flag", "f_namemax", "f_spare"})
    class statvfs extends Structure {
        // 11 × 8 bytes plus 6 × 4 bytes of f_spare give the 112-byte native size; the spare ints
        // must stay.
        public NativeLong f_bsize;
        public NativeLong f_frsize;
        public long f_blocks;
        public long f_bfree;
        public long f_bavail;
        public long f_files;
        public long f_ffree;
        public long f_favail;
        public NativeLong f_fsid;
        public NativeLong f_flag;
        public NativeLong f_namemax;
        public int[] f_spare = new int[6];
    }

    /**
     * struct utsname: six NUL terminated strings of 65 bytes.
     */
    @Structure.FieldOrder({"sysname", "nodename", "release", "version", "machine", "domainname"})
    class utsname extends Structure {
        // 65 bytes each, 390 in all; read each one up to its first NUL byte.
        public byte[] sysname = new byte[65];
        public byte[] nodename = new byte[65];
        public byte[] release = new byte[65];
        public byte[] version = new byte[65];
        public byte[] machine = new byte[65];
        public byte[] domainname = new byte[65];
    }

    /**
     * struct pollfd { int fd; short events; short revents; }
     */
    @Structure.FieldOrder({"fd", "events", "revents"})
    class pollfd extends Structure {
        public int fd;
        public short events;
        public short revents;

        // poll takes an array; a single ByReference is an array of one, so nfds is 1.
        public static class ByReference extends pollfd implements Structure.ByReference {
        }
    }
}
