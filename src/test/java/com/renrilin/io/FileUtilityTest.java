/*
 * Exercises FileUtilityService and the static FileUtility and IOUtil helpers on real files:
 * creating paths, durable writes, checksums, a zip and unzip round trip, and recursive deletes,
 * including through a symbolic link. Further tests cover stopping a zip from its callback, a
 * directory entry that follows its files, refusal of paths leaving the target directory, and
 * IOUtil's read limit, out-of-space check and close result.
 */
package com.renrilin.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class FileUtilityTest {

    @Test
    void ensuresWritesChecksumsZipsAndDeletes(@TempDir File dir) throws Exception {
        FileUtilityService fus = new FileUtilityService();
        File tree = new File(dir, "tree");
        File a = new File(tree, "x/y/a.txt");
        // Creates the missing parent directories of a.txt but not the file itself.
        assertTrue(fus.ensurePath(a));
        assertTrue(new File(tree, "x/y").isDirectory());
        // Returns the number of bytes written, five for "alpha".
        assertEquals(5, fus.writeBytesDurable(a.getPath(), "alpha".getBytes(StandardCharsets.UTF_8)));
        fus.writeBytesParanoid(new File(tree, "b.txt").getPath(), "beta".getBytes(StandardCharsets.UTF_8));
        assertTrue(fus.ensureDir(new File(tree, "empty")));

        // A fixed hex digest expected for the five bytes of a.txt; verifyFileChecksum compares the
        // checksums of two files, which differ here.
        assertEquals("2C1743A391305FBF367DF8E4F069F9F9", fus.generateFileChecksum(a).asHex().toUpperCase());
        assertFalse(fus.verifyFileChecksum(a, new File(tree, "b.txt")));

        // The archive is written next to the tree and named after it.
        File zip = fus.zip(tree);
        assertEquals(new File(dir, "tree.zip"), zip);
        File out = new File(dir, "out");
        assertTrue(fus.ensureDir(out));
        // The unzipped copy starts with the top directory "tree" and keeps the empty directory.
        fus.unzip(zip, out);
        assertTrue(fus.verifyFileChecksum(a, new File(out, "tree/x/y/a.txt")));
        assertEquals("beta", Files.readString(new File(out, "tree/b.txt").toPath()));
        assertTrue(new File(out, "tree/empty").isDirectory());

        File link = new File(dir, "link");
        Files.createSymbolicLink(link.toPath(), out.toPath());
        // Deleting the link must leave the directory it points to, and its files, in place.
        assertTrue(fus.deleteAll(link));
        assertTrue(new File(out, "tree/b.txt").exists(), "a link is removed, not what it points to");
        // With these flags the tree's contents are removed but the tree directory stays, as the
        // next assertion expects.
        assertTrue(fus.deleteAll(tree, true, false));
        assertArrayEquals(new String[0], tree.list());
        assertTrue(fus.deleteAll(tree));
        assertFalse(tree.exists());
    }

    @Test
    void aCanceledZipStops(@TempDir File dir) throws Exception {
        File tree = new File(dir, "tree");
        // Twenty files of 1000 zero bytes each.
        for (int i = 0; i < 20; i++) {
            FileUtility.writeBytes(new File(tree, "f" + i).getPath(), new byte[1000]);
        }
        AtomicInteger started = new AtomicInteger();
        // Reports cancellation once two files have started; zip must then throw IOException
        // instead of finishing.
        IZipCallBack cancelAfterTwo = new IZipCallBack() {
            public void zipUpdate(long bytes) {
            }

            public void fileStarted(File file) {
                started.incrementAndGet();
            }

            public boolean isCanceled() {
                return started.get() >= 2;
            }
        };
        assertThrows(IOException.class, () -> FileUtility.zip(tree, cancelAfterTwo));
        // Fewer than five starts allows a little slack after the cancel while still failing if all
        // twenty are zipped.
        assertTrue(started.get() < 5, "zip went on after the cancel: " + started);
    }

    @Test
    void unzipTakesADirectoryEntryThatFollowsItsFiles(@TempDir File dir) throws Exception {
        File zip = new File(dir, "in.zip");
        // The "docs/" entry is written after the file inside it, so unzip must accept a directory
        // that already exists.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("docs/readme.txt"));
            zos.write("hello".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("docs/"));
        }
        FileUtility.unzip(zip, dir);
        assertEquals("hello", Files.readString(new File(dir, "docs/readme.txt").toPath()));
    }

    @Test
    void unzipRefusesPathTraversalAndIoUtilGuardsLimits(@TempDir File dir) throws Exception {
        // A name that resolves outside dir is refused, while a plain relative name maps under dir.
        assertThrows(FileUtility.PathTraversalException.class, () -> FileUtility.getDescendentPath(dir, "a/../../etc"));
        assertEquals(new File(dir, "a/b"), FileUtility.getDescendentPath(dir, "a/b"));

        assertArrayEquals(new byte[] {1, 2}, IOUtil.readBytes(new ByteArrayInputStream(new byte[] {1, 2}), 2));
        // Limit 2: two bytes are read, three bytes throw.
        assertThrows(ContentTooLongException.class, () -> IOUtil.readBytes(new ByteArrayInputStream(new byte[3]), 2));
        // Out-of-space detection reads the message, so an IOException with no message gives false.
        assertTrue(IOUtil.isOutOfSpaceException(new IOException("No space left on device")));
        assertFalse(IOUtil.isOutOfSpaceException(new IOException()));
        // close returns the exception thrown while closing inside an Optional instead of throwing
        // it.
        assertTrue(IOUtil.close(() -> {
            throw new IOException("x");
        }).isPresent());
    }
}
