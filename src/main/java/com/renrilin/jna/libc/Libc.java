package com.renrilin.jna.libc;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The libc calls that Linux and macOS share. Loaded from "c" through one of the platform interfaces that extend it.
 */
public interface Libc extends Library {

    int getuid();

    int getgid();

    int getpid();

    int chmod(String path, int mode);

    int chown(String path, int owner, int group);

    /**
     * Changes the owner of a symbolic link itself, where chown follows it. An owner or group of -1
     * leaves that id unchanged.
     */
    int lchown(String path, int owner, int group);

    /**
     * ssize_t readlink(const char *path, char *buf, size_t bufsiz)
     */
    NativeLong readlink(String path, Pointer buf, NativeLong bufsiz);

    default int readlink(String path, Pointer buf, int bufsiz) {
        // size_t and ssize_t travel as NativeLong; an error result of -1 stays -1 after
        // intValue().
        return readlink(path, buf, new NativeLong(bufsiz)).intValue();
    }

    int symlink(String path1, String path2);

    int unlink(String path);

    /**
     * Fills at most three averages and returns how many, or -1.
     */
    int getloadavg(double[] loadavg, int nelem);

    int mkfifo(String path, int mode);

    /**
     * @return the passwd entry of the user, or null if there is none; it lives in a static buffer of libc that the
     *         next call overwrites, so copy it
     */
    passwd getpwnam(String name);

    /**
     * The leading members of struct passwd, which Linux and macOS share (pointer, pointer, uid_t, gid_t).
     */
    @Structure.FieldOrder({"pw_name", "pw_passwd", "pw_uid", "pw_gid"})
    class passwd extends Structure {
        public String pw_name;
        public String pw_passwd;
        public int pw_uid;
        public int pw_gid;

        public passwd() {
            super();
        }

        /**
         * Copies an entry out of libc's buffer; a null entry (no such user) gives an empty one.
         */
        public passwd(passwd other) {
            super();
            // With a null entry the strings stay null and pw_uid and pw_gid stay 0, which is also
            // root's id, so a missing user must be told apart by pw_name.
            if (other != null) {
                pw_name = other.pw_name;
                pw_passwd = other.pw_passwd;
                pw_uid = other.pw_uid;
                pw_gid = other.pw_gid;
            }
        }
    }
}
