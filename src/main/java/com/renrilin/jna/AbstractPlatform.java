/*
 * Implements the shared Platform calls by forwarding each one to the libc binding that a subclass
 * returns from getLibc. A wrapper turns a failing native return into a PlatformException carrying
 * errno from Native.getLastError, and wraps any other exception in a PlatformException with the
 * cause. The separate PlatformException catch rethrows first, so these exceptions are not wrapped
 * twice. chmod, chown, lchown and readlink resolve the path against the working directory before
 * the call, while symlink, unlink and mkfifo pass it unchanged.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;

public abstract class AbstractPlatform implements Platform {

    /**
     * Subclasses return their loaded native library, and every method here calls it again on each
     * use.
     */
    abstract Libc getLibc();

    @Override
    public int getuid() throws PlatformException {
        try {
            return getLibc().getuid();
        } catch (Exception e) {
            throw new PlatformException("Problem in getuid() " + e, e);
        }
    }

    @Override
    public int getgid() throws PlatformException {
        try {
            return getLibc().getgid();
        } catch (Exception e) {
            throw new PlatformException("Problem in getgid() " + e, e);
        }
    }

    @Override
    public int getpid() throws PlatformException {
        try {
            return getLibc().getpid();
        } catch (Exception e) {
            throw new PlatformException("Problem in getpid() " + e, e);
        }
    }

    @Override
    public int chmod(String path, int mode) throws PlatformException {
        // The mode goes through unchanged, so it must hold the numeric permission bits, e.g. 0755
        // octal.
        try {
            File file = new File(path);

            int rv = getLibc().chmod(file.getAbsolutePath(), mode);
            if (rv != 0) {
                // errno is read right after the failing call, before any later native call on this
                // thread can overwrite it.
                int errno = Native.getLastError();
                throw new PlatformException("Problem in chmod() for file=" + file + ", " + errno);
            }

            return rv;
        } catch (PlatformException pe) {
            // Rethrown as is, so the errno-bearing exception from above is not wrapped again by
            // the generic handler below.
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in chmod() " + e, e);
        }
    }

    @Override
    public int chown(String path, int owner, int group) throws PlatformException {
        try {
            File file = new File(path);

            int rv = getLibc().chown(file.getAbsolutePath(), owner, group);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Problem in chown() for file=" + file + ", " + errno);
            }

            return rv;
        } catch (PlatformException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in chown() " + e, e);
        }
    }

    @Override
    public int lchown(String path, int owner, int group) throws PlatformException {
        try {
            File file = new File(path);

            // lchown acts on a symbolic link itself rather than on its target, unlike chown above.
            int rv = getLibc().lchown(file.getAbsolutePath(), owner, group);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Problem in chown() for file=" + file + ", " + errno);
            }

            return rv;
        } catch (PlatformException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in lchown() " + e, e);
        }
    }

    @Override
    public String readlink(String path) throws PlatformException {
        try {
            File file = new File(path);

            // readlink writes at most 1024 bytes with no terminating zero and returns the count,
            // so a longer target is cut at 1024 bytes.
            Memory memory = new Memory(1024);
            int rv = getLibc().readlink(file.getAbsolutePath(), memory, 1024);
            // -1 means failure. Otherwise rv is the byte count: exactly that many bytes are
            // copied, decoded with JNA's default encoding, and trimmed of surrounding whitespace.
            if (rv == -1) {
                int errno = Native.getLastError();
                throw new PlatformException("Problem in readlink() for file=" + file + ", " + errno);
            }

            // mem may not be NULL terminated
            return new String(memory.getByteArray(0, rv), Native.getDefaultStringEncoding()).trim();
        } catch (PlatformException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in readlink() " + e, e);
        }
    }

    @Override
    public int symlink(String src, String link) throws PlatformException {
        try {
            // Both strings go through as written, so a relative src is stored in the link verbatim
            // and later resolved from the link's own directory.
            int rv = getLibc().symlink(src, link);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException(
                    "Problem in symlink() for actualFilePath=" + src + ", softLinkPath=" + link + ", " + errno
                );
            }

            return rv;
        } catch (PlatformException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in symlink() " + e, e);
        }
    }

    @Override
    public int unlink(String path) throws PlatformException {
        try {
            // The path is used as given, relative to the process working directory.
            int rv = getLibc().unlink(path);
            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Problem in unlink() for softLinkPath=" + path + ", " + errno);
            }

            return rv;
        } catch (PlatformException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in unlink() " + e, e);
        }
    }

    @Override
    public double[] getLoadAverages() throws PlatformException {
        try {
            double[] rv = new double[3];
            // getloadavg fills up to three samples and returns how many it got, or -1. Only -1
            // counts as failure, so a shorter result leaves zeros in the trailing slots.
            if (getLibc().getloadavg(rv, 3) == -1) {
                throw new PlatformException("Problem in getLoadAverages(): load could not be obtained");
            }
            return rv;
        } catch (PlatformException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in getLoadAverages() " + e, e);
        }
    }

    @Override
    public int mkfifo(String path, short mode) throws PlatformException {
        try {
            int rv = getLibc().mkfifo(path, mode);

            if (rv != 0) {
                int errno = Native.getLastError();
                throw new PlatformException("Problem in mkfifo() for path=" + path + ", mode=" + mode + ", errno="
                        + errno);
            }

            return rv;
        } catch (PlatformException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PlatformException("Problem in mkfifo() " + e, e);
        }
    }

    @Override
    public synchronized Libc.passwd getpwnam(String username) {

        Libc.passwd result = getLibc().getpwnam(username);
        Libc.passwd passwdCopy = new Libc.passwd(result);

        return passwdCopy;
    }

}
