package com.renrilin.jna.libc;

import com.renrilin.jna.types.UnsignedPrimitives.size_t;
import com.renrilin.jna.types.UnsignedPrimitives.uint16_t;
import com.renrilin.jna.types.UnsignedPrimitives.uint32_t;
import com.renrilin.jna.types.UnsignedPrimitives.uint64_t;
import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Map;

/**
 * libSystem calls used on macOS (64-bit layouts).
 */
public interface DarwinLibc extends Libc {

    /**
     * Load options that JNA reads from the interface: on arm64 libSystem has no lstat64, its lstat already fills the
     * 64-bit inode struct stat64 layout.
     */
    Map<String, Object> OPTIONS = Map.of(Library.OPTION_FUNCTION_MAPPER, (FunctionMapper) (library, method) ->
        "lstat64".equals(method.getName()) && Platform.isARM() ? "lstat" : method.getName());

    int getrlimit(int resource, rlimit rlim);

    /**
     * Like lstat, reports on a symbolic link itself rather than on its target.
     */
    int lstat64(String path, stat64 buf);

    /**
     * struct tm *localtime(const time_t *clock); the seconds of a timespec are its first member, so a timespec
     * points at a time_t.
     */
    tm localtime(timespec clock);

    int statvfs(String path, statvfs buf);

    /**
     * Sets the flags of the link itself when path is a symbolic link.
     */
    int lchflags(String path, int flags);

    /**
     * ssize_t listxattr(const char *path, char *namebuff, size_t size, int options)
     */
    NativeLong listxattr(String path, Pointer namebuff, long size, int options);

    /**
     * ssize_t getxattr(const char *path, const char *name, void *value, size_t size, u_int32_t position, int options)
     */
    NativeLong getxattr(String path, String name, Pointer value, long size, int position, int options);

    /**
     * int setxattr(const char *path, const char *name, void *value, size_t size, u_int32_t position, int options)
     */
    int setxattr(String path, String name, Pointer value, long size, int position, int options);

    /**
     * struct rlimit { rlim_t rlim_cur; rlim_t rlim_max; } with a 64-bit rlim_t
     */
    @Structure.FieldOrder({"rlim_cur", "rlim_max"})
    class rlimit extends Structure {
        public long rlim_cur;
        public long rlim_max;
    }

    /**
     * tv_nsec lies in 0..999,999,999; both members are 64-bit, 16 bytes in all.
     */
    @Structure.FieldOrder({"tv_sec", "tv_nsec"})
    class timespec extends Structure {
        public long tv_sec;
        public long tv_nsec;
    }

    /**
     * struct stat64 (the 64-bit inode layout); the four timespecs are named after the time_t macros.
     */
    @Structure.FieldOrder({"st_dev", "st_mode", "st_nlink", "st_ino", "st_uid", "st_gid", "st_rdev", "st_atime",
        "st_mtime", "st_ctime", "st_birthtime", "st_size", "st_blocks", "st_blksize", "st_flags", "st_gen",
        "st_lspare", "st_qspare"})
    class stat64 extends Structure {
        // Field order and types must match the native layout: 4 + 2 + 2 bytes put st_ino at offset
        // 8, and the three 4-byte ids end at 28, so JNA pads 4 bytes to align the first timespec
        // at 32.
        public int st_dev;
        public uint16_t st_mode;
        public uint16_t st_nlink;
        public uint64_t st_ino;
        public uint32_t st_uid;
        public uint32_t st_gid;
        public int st_rdev;
        public timespec st_atime;
        public timespec st_mtime;
        public timespec st_ctime;
        public timespec st_birthtime;
        public long st_size;
        public long st_blocks;
        public int st_blksize;
        public int st_flags;
        public int st_gen;
        public int st_lspare;
        // Keep the two elements: the timespecs end at 96 and the rest brings the structure to 144
        // bytes; a shorter structure would let lstat64 write past it.
        public long[] st_qspare = new long[2];
    }

    @Structure.FieldOrder({"tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday",
        "tm_isdst", "tm_gmtoff", "tm_zone"})
    class tm extends Structure {
        public int tm_sec;
        public int tm_min;
        public int tm_hour;
        public int tm_mday;
        public int tm_mon;
        // tm_year counts years since 1900 and tm_mon runs 0..11, so year Y in its first month
        // reads as Y - 1900 and 0.
        public int tm_year;
        public int tm_wday;
        public int tm_yday;
        public int tm_isdst;
        // Seconds east of UTC; tm_zone points at an abbreviation string owned by libc.
        public NativeLong tm_gmtoff;
        public Pointer tm_zone;
    }

    /**
     * struct statvfs: unsigned longs for sizes and ids, 32-bit block and file counts.
     */
    @Structure.FieldOrder({"f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_favail",
        "f_fsid", "f_flag", "f_namemax"})
    class statvfs extends Structure {
        public size_t f_bsize;
        public size_t f_frsize;
        // Block counts are in units of f_frsize and are 32-bit. Total bytes = f_blocks × f_frsize,
        // e.g. 1,000,000 × 4,096 = 4,096,000,000.
        public uint32_t f_blocks;
        public uint32_t f_bfree;
        public uint32_t f_bavail;
        public uint32_t f_files;
        public uint32_t f_ffree;
        public uint32_t f_favail;
        public size_t f_fsid;
        public size_t f_flag;
        public size_t f_namemax;
    }
}
