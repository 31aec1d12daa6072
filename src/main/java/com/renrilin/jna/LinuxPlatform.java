/*
 * Gives Java code access to Linux system facilities, mostly by calling the C library through a JNA
 * binding that each instance loads once and holds in lib. Most methods pass their arguments
 * straight to the native function and return its raw result. getrlimit, statvfs and lstat instead
 * turn native or NIO results into the shared Rlimit, Statvfs and Stat types and return null on
 * failure. lstat does not touch libc at all and reads the JDK's unix attribute view. uname and
 * pipe throw PlatformException instead, with the errno in the message.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.libc.LinuxLibc;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Map;

public class LinuxPlatform extends AbstractPlatform {
    private static final Logger log = LoggerFactory.getLogger(LinuxPlatform.class);
    private final LinuxLibc lib;

    /**
     * Resource identifiers for getrlimit. getValue is passed unchanged as the native resource
     * argument, so each number must match the Linux numbering for that limit.
     */
    enum Rlimit {
        RLIMIT_CPU(0),
        RLIMIT_FSIZE(1),
        RLIMIT_DATA(2),
        RLIMIT_STACK(3),
        RLIMIT_CORE(4),
        RLIMIT_RSS(5),
        RLIMIT_NOFILE(7)
        ;

        private final int value;
        Rlimit(int arg) {value= arg;}

        public int getValue() {
            return value;
        }
    }

    /**
     * Utsname plus the Linux-only domain name field; as an inner class, each instance is tied to
     * the LinuxPlatform that built it.
     */
    class LinuxUtsname extends Utsname {
        protected final String domainname;

        public LinuxUtsname(String sysname, String nodename, String release, String version, String machine, String domainname) {
            super(sysname, nodename, release, version, machine);
            this.domainname = domainname;
        }

        public String getDomainName() {
            return domainname;
        }

        @Override
        public String toString() {
            return super.toString() + ", domainname: " + getDomainName();
        }
    }

    protected LinuxPlatform() {
        // Binds the C library by its short name "c" to the LinuxLibc interface. A failed load
        // surfaces as an error from this constructor, so no instance exists without a usable
        // binding.
        this.lib = com.sun.jna.Native.loadLibrary("c", LinuxLibc.class);
    }

    @Override
    Libc getLibc() {
        return lib;
    }

    public com.renrilin.jna.types.Rlimit getrlimit(LinuxPlatform.Rlimit resource) {
        // The native call fills the struct in place. On success rlim_cur and rlim_max become the
        // soft and hard limits of the result; on failure the errno is only logged and null is
        // returned.
        LinuxLibc.rlimit struct = new LinuxLibc.rlimit();
        int rv = lib.getrlimit(resource.getValue(), struct);
        if( rv != 0 ) {
            // Read right after the failing call, before any further native call can replace the
            // saved error code.
            int errno = com.sun.jna.Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        }

        return new com.renrilin.jna.types.Rlimit(struct.rlim_cur.longValue(), struct.rlim_max.longValue());
    }

    @Override
    public Stat lstat(String path) throws PlatformException {
        Path filePath = new File(path).toPath();
        Map<String, Object> unixAttributes;
        try {
            // NOFOLLOW_LINKS gives lstat semantics: for a symbolic link, the link's own attributes
            // are read, not its target's. Any failure to read the "unix:*" view, including a
            // provider that lacks it, ends in the generic catch.
            unixAttributes = Files.readAttributes(filePath, "unix:*", LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            log.debugWithTraceStack("Could not read unix file attributes for missing file {}",e,filePath);
            return null;
        } catch (Exception e) {
            log.infoWithDebugStack("Could not read unix file attributes for file {}. {}", e, filePath, e.getMessage());
            return null;
        }
        // Each cast must match the boxed type that the unix view stores for that key. A different
        // type throws ClassCastException, which this method does not catch.
        long st_dev = (long) unixAttributes.get("dev");
        long st_ino = (long) unixAttributes.get("ino");
        int st_mode = (int) unixAttributes.get("mode");
        int st_nlink = (int) unixAttributes.get("nlink");
        int st_uid = (int) unixAttributes.get("uid");
        int st_gid = (int) unixAttributes.get("gid");
        long st_rdev = (long) unixAttributes.get("rdev");
        long st_size = (long) unixAttributes.get("size");
        // ctime is the inode change time, distinct from lastModifiedTime. All three times go
        // through milliseconds before becoming Dates.
        FileTime st_atime  = (FileTime) unixAttributes.get("lastAccessTime");
        FileTime st_ctime = (FileTime) unixAttributes.get("ctime");
        FileTime st_mtime = (FileTime) unixAttributes.get("lastModifiedTime");

        // These attributes carry no block size or block count, so LinuxStat stores zero for both
        // and throws when either is asked for.
        return new LinuxStat(st_dev,
                st_ino,
                st_mode,
                st_nlink,
                st_uid,
                st_gid,
                st_rdev,
                st_size,
                Time.millisToDate(st_atime.toMillis()),
                Time.millisToDate(st_ctime.toMillis()),
                Time.millisToDate(st_mtime.toMillis()));    }

    @Override
    public Statvfs statvfs(String path) {
        File file = new File(path);
        LinuxLibc.statvfs statvfsStruct = new LinuxLibc.statvfs();
        int rv = lib.statvfs(file.getAbsolutePath(), statvfsStruct);
        if( rv == 0 ) {
            // f_frsize and f_namemax are unwrapped with longValue, while f_blocks, f_bavail,
            // f_bfree and f_favail are handed over as the struct declares them.
            return new Statvfs(statvfsStruct.f_frsize.longValue(), statvfsStruct.f_blocks, statvfsStruct.f_bavail, statvfsStruct.f_bfree, statvfsStruct.f_namemax.longValue(), statvfsStruct.f_favail);
        } else {
            int errno = com.sun.jna.Native.getLastError();
            // Errors are logged only when the file exists; for a missing path the failure is
            // silent and null is returned.
            if (file.exists()) {
                // On EOVERFLOW the call still counts as a success. It returns fixed values in the
                // same argument order as the success path: fragment size 4096, equal total and
                // available block counts, and zero for free blocks, maximum name length and free
                // inodes.
                if (errno == com.sun.jna.platform.linux.ErrNo.EOVERFLOW) {  // Value too large for defined data type
                    log.info("Value too large for statfvs structure, using dummy data for " + file + ", e=" + errno);
                    return new Statvfs(
                            4096L,
                            1125899906842624L,
                            1125899906842624L,
                            0,
                            0,
                            0
                    );
                } else {
                    log.warn("Error in statvfs() for file=" + file + ", " + errno);
                }
            }
            return null;
        }
    }

    @Override
    public Utsname uname() throws PlatformException {
        // Any exception, including the PlatformException thrown just below for a non-zero return,
        // is caught and rewrapped. Callers therefore always get a PlatformException whose cause
        // holds the detail.
        try {
            LinuxLibc.utsname utsnameStruct = new LinuxLibc.utsname();
            int rv = lib.uname(utsnameStruct);
            if( rv != 0 ) {
                throw new PlatformException("Error trying to get uname struct, error: " + com.sun.jna.Native.getLastError());
            }

            // Native.toString reads each fixed-size char array up to its first NUL byte to form
            // the Java string.
            return new LinuxUtsname(
                    com.sun.jna.Native.toString(utsnameStruct.sysname),
                    com.sun.jna.Native.toString(utsnameStruct.nodename),
                    com.sun.jna.Native.toString(utsnameStruct.release),
                    com.sun.jna.Native.toString(utsnameStruct.version),
                    com.sun.jna.Native.toString(utsnameStruct.machine),
                    com.sun.jna.Native.toString(utsnameStruct.domainname));
        }
        catch (Exception e) {
            throw new PlatformException("Problem in uname()", e);
        }
    }

    @Override
    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        // Returns null when the limit cannot be read, as getrlimit does.
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }

    /**
     * The descriptor returned here is the inotify argument of the watch methods, and the watch
     * descriptor from inotifyAddWatch is what inotifyRemoveWatch takes. Results pass through
     * unchanged, so callers must check for -1 themselves.
     */
    public int inotifyInit1(int flags) {
        return lib.inotify_init1(flags);
    }

    public int inotifyAddWatch(int inotify, File file, int mask) {
        return lib.inotify_add_watch(inotify, file.getAbsolutePath(), mask);
    }

    public int inotifyRemoveWatch(int inotify, int wd) {
        return lib.inotify_rm_watch(inotify, wd);
    }

    /**
     * fds points at the first of nfds contiguous pollfd structs. timeout is in milliseconds, and a
     * negative value waits with no limit.
     */
    public int poll(LinuxLibc.pollfd.ByReference fds, NativeLong nfds, int timeout) {
        return lib.poll(fds, nfds, timeout);
    }

    public String getGlibcVersion() throws PlatformException {
        try {
            return lib.gnu_get_libc_version();
        }
        catch (Exception e) {
            throw new PlatformException("Problem in uname()", e);
        }
    }

    /**
     * read and write move at most count bytes between the descriptor and buff and return the
     * native byte count, or -1 on error. count must not exceed the Memory buffer's size.
     */
    public int read(int fd, Memory buff, int count) {
        return lib.read(fd, buff, count);
    }

    public int write(int fd, Memory buff, int count) {
        return lib.write(fd, buff, count);
    }

    public int close(int fd) {
        return lib.close(fd);
    }

    /**
     * On success fds[0] is the read end and fds[1] the write end. The caller owns both and
     * releases each with close.
     */
    public int[] pipe() throws PlatformException {
        int[] fds = new int[2];
        if(lib.pipe(fds) != 0){
            throw new PlatformException("Unable to create anonymous pipe: errno " + com.sun.jna.Native.getLastError());
        }
        return fds;
    }

    /**
     * Stat built from NIO attributes. Block size and block count are passed as zero, and their
     * getters throw rather than return those zeros.
     */
    public static class LinuxStat extends Stat {
        public LinuxStat(long st_dev, long st_ino, int st_mode, int st_nlink, int st_uid,
                         int st_gid, long st_rdev, long st_size,
                         Date st_atime, Date st_ctime, Date st_mtime) {
        	super(st_dev, st_ino, st_mode, st_nlink, st_uid, st_gid, st_rdev, st_size, 0, 0,
                  st_atime, st_ctime, st_mtime);
        }

		@Override
		public long getBlockSize() {
			throw new UnsupportedOperationException("getBlockSize unsupported for LinuxStat");
		}

		@Override
		public long getBlocks() {
			throw new UnsupportedOperationException("getBlocks unsupported for LinuxStat");
		}
    }
}
