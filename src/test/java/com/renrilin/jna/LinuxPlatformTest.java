/*
 * Calls the Linux JNA platform and checks each answer against a source that does not use it. The
 * user and group ids are compared with the unix attribute view of a fresh file, the pid with
 * ProcessHandle, and uname with the os.version property. The test also covers lstat, statvfs,
 * chmod, chown, symlinks, fifos, load averages, the open-files limit and the passwd lookup. The
 * second test checks that failing calls throw PlatformException, with errno at the end of the
 * message, and that lstat and statvfs return null instead.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.Rlimit;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.sun.jna.Native;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class LinuxPlatformTest {

    @Test
    void platformCallsGiveTheSystemsAnswers(@TempDir Path dir) throws Exception {
        // The cast works only when the factory returns the Linux platform, so this test is for
        // Linux hosts.
        LinuxPlatform p = (LinuxPlatform) PlatformFactory.getPlatform();
        Path file = Files.writeString(dir.resolve("a.txt"), "hello");

        // The test has just created the file, so its owner uid and gid are those of this process.
        assertEquals(Files.getAttribute(file, "unix:uid"), p.getuid());
        assertEquals(Files.getAttribute(file, "unix:gid"), p.getgid());
        assertEquals(ProcessHandle.current().pid(), p.getpid());

        Utsname u = p.uname();
        assertEquals(System.getProperty("os.version"), u.getRelease());
        assertEquals("Linux", u.getSysname());
        assertTrue(p.getGlibcVersion().matches("\\d+\\.\\d+.*"), p.getGlibcVersion());

        Stat st = p.lstat(file.toString());
        assertEquals(5, st.getSize());
        // Masking with 0xF000 keeps the POSIX file type bits; 0x8000 is a regular file, as the
        // 0xA000 below is a symbolic link and 0x1000 a fifo.
        assertEquals(0x8000, st.getMode() & 0xF000);
        assertEquals(Files.getAttribute(file, "unix:ino"), st.getInode());

        Statvfs vfs = p.statvfs(dir.toString());
        File d = dir.toFile();
        // Fragment size times fragment count gives the filesystem size in bytes, which has to
        // match what Java reports for the same directory.
        assertEquals(d.getTotalSpace(), vfs.getFrsize() * vfs.getBlocks());
        assertTrue(vfs.getNamemax() >= 255);

        // 0640 is octal: owner read and write (6), group read (4), others nothing (0), which
        // prints as rw-r-----.
        assertEquals(0, p.chmod(file.toString(), 0640));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // Giving the file to its current owner and group is allowed without root, so the call must
        // return 0.
        assertEquals(0, p.chown(file.toString(), p.getuid(), p.getgid()));

        String link = dir.resolve("link").toString();
        assertEquals(0, p.symlink(file.toString(), link));
        // readlink must return the target exactly as it was stored, here the absolute path.
        assertEquals(file.toString(), p.readlink(link));
        String target = "d\u00e9j\u00e0-vu-\u20ac.txt";
        // The rest of the test is skipped when JNA's default string encoding cannot encode the
        // accented and euro characters; otherwise symlink and readlink must round-trip them
        // unchanged.
        assumeTrue(Charset.forName(Native.getDefaultStringEncoding()).newEncoder().canEncode(target));
        assertEquals(0, p.symlink(target, link + "2"));
        assertEquals(target, p.readlink(link + "2"));
        // lchown acts on the link itself, not on its target.
        assertEquals(0, p.lchown(link, p.getuid(), p.getgid()));
        assertEquals(0xA000, p.lstat(link).getMode() & 0xF000);
        assertEquals(0, p.unlink(link));
        // NOFOLLOW_LINKS checks the link entry itself, not the file it pointed to, which still
        // exists.
        assertFalse(Files.exists(Path.of(link), LinkOption.NOFOLLOW_LINKS));

        String fifo = dir.resolve("fifo").toString();
        assertEquals(0, p.mkfifo(fifo, (short) 0600));
        assertEquals(0x1000, p.lstat(fifo).getMode() & 0xF000);

        double[] load = p.getLoadAverages();
        assertEquals(3, load.length);
        for (double l : load) {
            assertTrue(l >= 0);
        }

        Rlimit files = p.getOpenFilesLimit();
        assertTrue(files.getCurr() > 0);

        Libc.passwd root = p.getpwnam("root");
        assertEquals("root", root.pw_name);
        assertEquals(0, root.pw_uid);
        assertEquals(0, root.pw_gid);
        // An unknown user does not give null; it gives a passwd object whose pw_name is null.
        assertNull(p.getpwnam("no-such-user-c42-test").pw_name);
        // OsUserUtility turns the same lookup into an Optional, which is empty for an unknown
        // name.
        assertEquals(Optional.of("root"), new OsUserUtility().getOsUserName("root"));
        assertEquals(Optional.empty(), new OsUserUtility().getOsUserName("no-such-user-c42-test"));
    }

    @Test
    void failedCallsThrowWithErrnoOrGiveNull(@TempDir Path dir) throws Exception {
        Platform p = PlatformFactory.getPlatform();
        String missing = dir.resolve("missing").toString();
        Path file = Files.writeString(dir.resolve("f"), "x");

        PlatformException e = assertThrows(PlatformException.class, () -> p.chmod(missing, 0600));
        assertTrue(e.getMessage().endsWith(", 2"), e.getMessage()); // ENOENT
        assertThrows(PlatformException.class, () -> p.readlink(file.toString())); // EINVAL: not a link
        assertThrows(PlatformException.class, () -> p.symlink(file.toString(), file.toString())); // EEXIST
        assertThrows(PlatformException.class, () -> p.unlink(missing));
        // mkfifo fails when the name is already taken by a regular file.
        assertThrows(PlatformException.class, () -> p.mkfifo(file.toString(), (short) 0600));
        // These two calls report failure by returning null rather than throwing.
        assertNull(p.lstat(missing));
        assertNull(p.statvfs(missing));
    }
}
