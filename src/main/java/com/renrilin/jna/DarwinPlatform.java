/*
 * Supplies the macOS side of the platform layer: it loads the C library per instance, hands it to
 * the shared wrappers through getLibc, and adds Darwin calls for lstat, statvfs, resource limits,
 * file flags and extended attributes. Failures here mostly log and return null or the raw return
 * code rather than throwing. The extended attribute helpers ask for a size first, then fetch into
 * a native Memory buffer of that size. getXattrs gathers every attribute except the resource fork,
 * and optionally the last-used date, into one serialized blob kept under 1 MB.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.DarwinLibc;
import com.renrilin.jna.libc.DarwinObjectPool;
import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.jna.types.XAttr;
import com.renrilin.jna.types.XAttrs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class DarwinPlatform extends AbstractPlatform {

    private static final Logger log = LoggerFactory.getLogger(DarwinPlatform.class);

    /**
     * Native.load binds the system C library's functions to the DarwinLibc interface when the
     * platform object is built.
     */
    private final DarwinLibc lib = Native.load("c", DarwinLibc.class);

    /**
     * Passed to every xattr call, so a symbolic link's own attributes are read or written rather
     * than those of its target.
     */
    private static final int XATTR_NOFOLLOW = 0x0001;
    /**
     * getXattrs always skips this attribute name.
     */
    private static final String XATTR_RESOURCE_FORK_NAME = "com.apple.ResourceFork";
    /**
     * Skipped by getXattrs when its excludeLastUsedDate flag is true.
     */
    final static String XATTR_LAST_USED_NAME = "com.apple.lastuseddate#PS";

    /**
     * Each constant carries the integer that is passed to the native getrlimit as the resource
     * argument.
     */
    static enum Rlimit {
        RLIMIT_CPU(0),
        RLIMIT_FSIZE(1),
        RLIMIT_DATA(2),
        RLIMIT_STACK(3),
        RLIMIT_CORE(4),
        RLIMIT_AS(5),
        RLIMIT_MEMLOCK(6),
        RLIMIT_NPROC(7),
        RLIMIT_NOFILE(8),
        RLIMIT_NLIMITS(9);

        private final int value;

        Rlimit(int arg) {
            this.value = arg;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Protected, so instances come only from subclasses or from code in this package.
     */
    protected DarwinPlatform() {
        super();
    }

    @Override
    Libc getLibc() {
        return lib;
    }

    /**
     * On failure, logs errno at warn level and returns null; otherwise copies the current and
     * maximum limits into the shared Rlimit type.
     */
    public com.renrilin.jna.types.Rlimit getrlimit(DarwinPlatform.Rlimit resource) {
        DarwinLibc.rlimit struct = new DarwinLibc.rlimit();
        int rv = lib.getrlimit(resource.getValue(), struct);
        if (rv != 0) {
            int errno = Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        }
        return new com.renrilin.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
    }

    @Override
    public DarwinStat lstat(String path) {
        File file = new File(path);

        // The stat buffer comes from DarwinObjectPool, and try-with-resources closes it on every
        // exit, including the early null return.
        try (DarwinObjectPool.StatWrapper stat = DarwinObjectPool.getStat()) {

            int rv = lib.lstat64(file.getAbsolutePath(), stat);
            // A nonzero return yields null, and the trace line is written only when the file
            // exists, so lookups of absent paths stay quiet.
            if (rv != 0) {
                // only log if this was a file that was supposed to exist
                if (file.exists()) {
                    log.trace("Error in lstat() for file={} errno={}", file, Native.getLastError());
                }
                return null;
            }

            DarwinLibc.tm result;

            // localtime splits each seconds value into local broken-down time. tm_year counts
            // years since 1900 and tm_mon is zero-based like GregorianCalendar's month, so only
            // the year needs 1900 added. Sub-second precision is lost.
            result = lib.localtime(stat.st_atime);
            GregorianCalendar atime = new GregorianCalendar(
                1900 + result.tm_year,
                result.tm_mon,
                result.tm_mday,
                result.tm_hour,
                result.tm_min,
                result.tm_sec
            );
            result = lib.localtime(stat.st_ctime);
            GregorianCalendar ctime = new GregorianCalendar(
                1900 + result.tm_year,
                result.tm_mon,
                result.tm_mday,
                result.tm_hour,
                result.tm_min,
                result.tm_sec
            );
            result = lib.localtime(stat.st_mtime);
            GregorianCalendar mtime = new GregorianCalendar(
                1900 + result.tm_year,
                result.tm_mon,
                result.tm_mday,
                result.tm_hour,
                result.tm_min,
                result.tm_sec
            );

            // uid and gid are narrowed to int, and st_ino is read as unsigned.
            return new DarwinStat(
                stat.st_dev,
                stat.st_ino.unsignedLongValue(),
                stat.st_mode.intValue(),
                stat.st_nlink.intValue(),
                (int) stat.st_uid.longValue(),
                (int) stat.st_gid.longValue(),
                stat.st_rdev,
                stat.st_size,
                stat.st_blksize,
                stat.st_blocks,
                atime.getTime(),
                ctime.getTime(),
                mtime.getTime(),
                stat.st_flags
            );
        }
    }

    @Override
    public Statvfs statvfs(String path) {
        File file = new File(path);

        DarwinLibc.statvfs statvfs = new DarwinLibc.statvfs();

        // On success, fragment size and maximum name length are read as unsigned and the block and
        // inode counts as signed longs.
        int rv = lib.statvfs(file.getAbsolutePath(), statvfs);
        if (rv == 0) {
            return new Statvfs(
                statvfs.f_frsize.unsignedLongValue(),
                statvfs.f_blocks.longValue(),
                statvfs.f_bavail.longValue(),
                statvfs.f_bfree.longValue(),
                statvfs.f_namemax.unsignedLongValue(),
                statvfs.f_favail.longValue()
            );
        }
        int errno = Native.getLastError();
        // Errors are examined only for existing paths; a missing path returns null without
        // logging.
        if (file.exists()) {
            // Since file does exist, we'll create a dummy status for it when the values overflow (EOVERFLOW).
            if (errno == 84) {
                log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + errno);
                // The fixed result has 4096-byte fragments, 2^50 total and available blocks, and
                // zero free blocks, name length and free inodes.
                return new Statvfs(
                    4096,
                    1125899906842624L,
                    1125899906842624L,
                    0,
                    0,
                    0
                );
            } else {
                log.warn("Problem in statvfs() for file=" + file + ", " + errno);
            }

        }
        return null;
    }

    @Override
    public Utsname uname() throws PlatformException {
        return null;
    }

    /**
     * Uses lstat so the link itself is examined, and a failed lstat counts as not a symlink.
     */
    public boolean isSymlink(File file) {
        Stat s = lstat(file.getAbsolutePath());

        return s != null && s.isSymlink();
    }

    @Override
    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        // Returns null when getrlimit fails for RLIMIT_NOFILE.
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }

    /**
     * Failure is only logged and the raw return code is passed back, so callers must check it for
     * nonzero.
     */
    public int lchflags(String path, int flags) {
        int rv = lib.lchflags(path, flags);
        if (rv != 0) {
            int errno = Native.getLastError();
            log.info("Problem in lchflags() for path=" + path + ", flags=" + flags + ", errno=" + errno);
        }
        return rv;
    }

    /******************** MACOSX EXTENDED ATTRIBUTES BEGIN ************************/

    private XAttrs getXAttrs(String path, boolean excludeResourceForks, boolean excludeLastUsedDate) {
        XAttrs xattrs = new XAttrs();

        // Names on this list are skipped before their values are fetched.
        List<String> xattrsToIgnore = new ArrayList<String>();
        if (excludeResourceForks) {
            xattrsToIgnore.add(XATTR_RESOURCE_FORK_NAME);
        }

        if (excludeLastUsedDate) {
            xattrsToIgnore.add(XATTR_LAST_USED_NAME);
        }

        // listxattr returns null when the path has no attributes or the call fails, which leaves
        // xattrs empty.
        ArrayList<String> names = listxattr(path);
        if (names != null && names.size() > 0) {
            for (String name : names) {

                if (xattrsToIgnore.contains(name)) {
                    if (log.isTraceEnabled()) {
                        log.trace("getXAttrs(): Excluding xattr for path={}, name={}", path, name);
                    }
                    continue;
                }

                byte[] value = getxattr(path, name);
                // Attributes with empty values, or whose read fails, are left out.
                if (value == null) {
                    continue;
                }

                xattrs.add(new XAttr(name, value));
            }
        }

        return xattrs;
    }

    public byte[] getXattrs(String path, boolean excludeLastUsedDate) {
        XAttrs xattrs = getXAttrs(path, true, excludeLastUsedDate);
        // No attributes gives null. A serialized blob of 1048576 bytes or more also gives null,
        // just as if there were none.
        if (xattrs != null && xattrs.size() > 0) {
            byte[] attributes = xattrs.toBytes();
            int xattrSize = attributes.length;

            // If our xattrs are too big to backup, skip putting or using them
            if (attributes.length >= (1024 * 1024)) {
                log.info("Skipping extended metadata, attributes exceed 1MB in size. path={}, size={}", path, xattrSize);
                return null;
            }

            return attributes;
        }

        return null;
    }

    /**
     * Attributes are written one at a time; a failure on one is logged and the rest are still
     * written.
     */
    public void setXAttrs(String path, XAttrs xattrs) {
        ArrayList<XAttr> list = xattrs.getAttrs();
        for (XAttr x : list) {
            setxattr(path, x.getNameAsString(), x.getValue());
        }
    }

    public ArrayList<String> listxattr(String path) {
        // First call only asks for the size of the name list.
        NativeLong rv = lib.listxattr(path, null, 0, DarwinPlatform.XATTR_NOFOLLOW);
        // With a null buffer and size 0, the call returns the total length of the packed name
        // list; 0 (no attributes) or -1 (error) yields null.
        int resultSize = rv.intValue();
        if (resultSize < 1) {
            return null;
        }

        Memory mem = new Memory(resultSize);

        try {
            // If attributes were added after the size query, the buffer can be too small and the
            // call returns -1, which yields null.
            rv = lib.listxattr(path, mem, resultSize, DarwinPlatform.XATTR_NOFOLLOW);
            resultSize = rv.intValue();
            if (resultSize == -1) {
                return null;
            }

            // The names arrive as one buffer of zero-terminated strings, which getStrings splits.
            ArrayList<String> names = getStrings(mem.getByteArray(0, resultSize), resultSize);

            return names;
        } finally {
            // clear() zeroes the native buffer's bytes on both the normal and the null return.
            mem.clear();
        }
    }

    public byte[] getxattr(String path, String name) {

        // Same size-then-fetch pattern as listxattr; the 0 passed is the position argument, so
        // reads start at the value's first byte.
        NativeLong rv = lib.getxattr(path, name, null, 0, 0, DarwinPlatform.XATTR_NOFOLLOW);
        int resultSize = rv.intValue();
        if (resultSize < 1) {
            return null;
        }

        Memory mem = new Memory(resultSize);

        rv = lib.getxattr(path, name, mem, resultSize, 0, DarwinPlatform.XATTR_NOFOLLOW);
        resultSize = rv.intValue();
        if (resultSize == -1) {
            return null;
        }

        // Only the returned count is copied out, which can be less than the buffer if the value
        // shrank between the two calls.
        byte[] bytes = mem.getByteArray(0, resultSize);
        mem.clear();

        return bytes;
    }

    public void setxattr(String path, String name, byte[] value) {
        int size = value.length;
        Memory mem = new Memory(size);
        mem.write(0, value, 0, size);

        try {
            // Failure is logged at info level with errno and is not reported to the caller.
            int rv = lib.setxattr(path, name, mem, size, 0, DarwinPlatform.XATTR_NOFOLLOW);
            if (rv != 0) {
                int errno = Native.getLastError();
                log.info("Problem in setxattr() for path=" + path + ", name=" + name + ", errno=" + errno);
            }
        } finally {
            mem.clear();
        }
    }

    /**
     * Splits a buffer of zero-terminated names, e.g. bytes "a\0bc\0" give ["a", "bc"]; any bytes
     * after the last zero are dropped.
     */
    private ArrayList<String> getStrings(byte[] array, int resultSize) {
        ArrayList<String> names = new ArrayList<String>();
        byte[] copy;

        String s;
        int from = 0;

        for (int i = 0; i < resultSize; i++) {

            if (array[i] == 0) {

                copy = Arrays.copyOfRange(array, from, i);
                s = Native.toString(copy);
                names.add(s);

                from = i + 1;
            }
        }
        return names;
    }

/******************** MACOSX EXTENDED ATTRIBUTES END ************************/
}
