/*
 * Checks that FileStat classifies directories, regular files, symlinks, FIFOs and missing paths
 * from native stat data, and that a type passed in overrides that lookup. It checks that
 * FileStat.getFile builds the File subclass matching a stream or fork type. It also checks that
 * FileUtilityService performs POSIX attribute calls through the platform layer. These tests need a
 * POSIX system with mkfifo and symlink support.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Stat;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.win.io.NamedStreamFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class FileStatTest {

    @Test
    void tellsDirectoriesFilesSymlinksAndFifosApart(@TempDir File dir) throws Exception {
        File file = new File(dir, "a.txt");
        Files.writeString(file.toPath(), "hello");
        File link = new File(dir, "link");
        Files.createSymbolicLink(link.toPath(), file.toPath());
        File fifo = new File(dir, "fifo");
        // 0600 is octal: read and write for the owner only.
        PlatformFactory.getPlatform().mkfifo(fifo.getPath(), (short) 0600);

        FileStat d = FileStat.getFileStat(dir);
        assertTrue(d.exists() && d.isDirectory());
        assertEquals(0, d.length());

        FileStat f = FileStat.getFileStat(file);
        assertTrue(f.isFile());
        assertEquals(5, f.length());
        assertEquals(file.lastModified(), f.lastModified());

        FileStat l = FileStat.getFileStat(link);
        assertTrue(l.isSymlink());
        // The length is zero rather than the target's 5 bytes, because the link itself is
        // examined, not followed.
        assertEquals(0, l.length());

        FileStat p = FileStat.getFileStat(fifo);
        assertTrue(p.isFIFO() && FileStat.isSpecialFile(p.getFileType()));

        // A missing path gives a FileStat that reports non-existence rather than throwing.
        FileStat missing = FileStat.getFileStat(new File(dir, "missing"));
        assertFalse(missing.exists());

        // a given type overrides discovery
        assertTrue(FileStat.getFileStat(file, FileStat.Type.OFFLINE).isOfflineFile());
    }

    @Test
    void resourceFilesAreMadeForTheirTypes() {
        // The length 7 comes from the argument, since no such stream exists on this host.
        File stream = FileStat.getFile(FileStat.Type.WIN_NDS, "C:/a.txt:stream", 7);
        assertTrue(stream instanceof NamedStreamFile);
        assertEquals(7, stream.length());
        assertEquals(FileStat.Type.WIN_NDS, FileStat.getFileType(stream));
        File fork = FileStat.getFile(FileStat.Type.MAC_RSRC, "/a.txt/..namedfork/rsrc", 0);
        assertTrue(fork instanceof ResourceForkFile);
        assertEquals(FileStat.Type.MAC_RSRC, FileStat.getFileType(fork));
        assertFalse(FileStat.getFile(FileStat.Type.FILE, "/a.txt", 0) instanceof ResourceForkFile);
    }

    @Test
    void fileUtilityServiceReadsAttributesThroughThePlatform(@TempDir File dir) throws Exception {
        FileUtilityService fus = new FileUtilityService();
        File file = new File(dir, "a.txt");
        Files.writeString(file.toPath(), "hello");
        File link = new File(dir, "link");

        assertTrue(fus.symlink(file.getPath(), link.getPath()));
        assertTrue(fus.isSymlink(link));
        assertFalse(fus.isSymlink(file));
        // readlink gives the target path for a link and null for a regular file.
        assertEquals(file.getPath(), fus.readlink(link));
        assertNull(fus.readlink(file));
        assertTrue(fus.chmod(file, 0600));
        Stat stat = fus.lstat(file);
        // getPermissions strips the file-type bits from the mode, leaving 0600.
        assertEquals(0600, fus.getPermissions(stat.getMode()));
        assertTrue(fus.isRegularFile(stat.getMode()) && fus.isUserWritable(stat.getMode()));
        // Chowning a file to its current owner and group needs no extra privileges.
        assertTrue(fus.chown(file, stat.getUid(), stat.getGid()));
        assertTrue(fus.statvfs(dir).getBlocks() > 0);
        assertTrue(fus.unlink(link.getPath()));
        assertFalse(fus.symlinkExists(link));
        // The link was removed, so chmod on that path reports failure.
        assertFalse(fus.chmod(link, 0600));
    }
}
