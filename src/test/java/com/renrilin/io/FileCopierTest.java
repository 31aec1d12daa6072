/*
 * Runs FileCopier on CopyJobs set up in temporary directories. The cases are a verified copy of a
 * tree and a single file into one destination, a file larger than the whole volume, and a two-part
 * move whose second part hits an existing file. In all three cases copy returns true, so each test
 * reads the outcome from the job itself.
 */
package com.renrilin.io;

import com.renrilin.os.VolumeFreeSpaceCalculator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileCopierTest {

    /**
     * Creates the parent directories first so nested paths can be written in one call.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    void copiesAFileAndATreeWithVerification(@TempDir File dir) throws Exception {
        File tree = new File(dir, "src/tree");
        write(new File(tree, "a.txt"), "alpha");
        write(new File(tree, "sub/b.txt"), "beta");
        File single = write(new File(dir, "src/c.txt"), "gamma");
        File dst = new File(dir, "dst");

        // A job starts with one source and destination pair, and add appends another pair with its
        // own options.
        CopyJob job = new CopyJob(tree.getPath(), dst.getPath(), CopyJob.Option.COPY, CopyJob.Option.VERIFY);
        job.add(single.getPath(), dst.getPath(), CopyJob.Option.COPY, CopyJob.Option.VERIFY);
        assertTrue(new FileCopier(new VolumeFreeSpaceCalculator()).copy(job));

        assertFalse(job.isError(), job.toString());
        assertEquals("alpha", Files.readString(new File(dst, "tree/a.txt").toPath()));
        assertEquals("beta", Files.readString(new File(dst, "tree/sub/b.txt").toPath()));
        assertEquals("gamma", Files.readString(new File(dst, "c.txt").toPath()));
        // Three files verified; 5 + 4 + 5 bytes from "alpha", "beta" and "gamma" gives 14.
        assertEquals(3, job.getVerifiedNumFiles());
        assertEquals(14, job.getTotalNumBytes());
        // Only the two copied entries remain, so any temporary directory used during the copy must
        // be gone.
        assertEquals(List.of("c.txt", "tree"), Arrays.stream(dst.list()).sorted().toList(), "temporary dir is removed");
        assertTrue(single.exists());
    }

    @Test
    void refusesWhenTheDiskHasNoRoom(@TempDir File dir) throws Exception {
        File big = new File(dir, "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // The logical size is the volume's total size plus 1 GiB without writing that data, so
            // the free-space check has to refuse it.
            raf.setLength(dir.getTotalSpace() + (1L << 30)); // sparse
        }
        File dst = new File(dir, "dst");
        CopyJob job = new CopyJob(big.getPath(), dst.getPath());
        assertTrue(new FileCopier(new VolumeFreeSpaceCalculator()).copy(job));
        assertEquals(CopyJob.Error.NO_FREE_SPACE, job.getFirstError());
        // Refused before anything is written, so no partial file is left.
        assertFalse(new File(dst, "big.bin").exists());
    }

    @Test
    void aFailedMoveIsReverted(@TempDir File dir) throws Exception {
        File a = write(new File(dir, "src/a.txt"), "alpha");
        File b = write(new File(dir, "src/b.txt"), "new");
        File dst = new File(dir, "dst");
        // An existing b.txt makes the second move collide.
        File oldB = write(new File(dst, "b.txt"), "old");

        CopyJob job = new CopyJob(a.getPath(), dst.getPath(), CopyJob.Option.MOVE);
        job.add(b.getPath(), dst.getPath(), CopyJob.Option.MOVE);
        assertTrue(new FileCopier().copy(job));

        // The second move fails and the first is undone: a.txt is back in src, b.txt is untouched,
        // and dst holds only its old file.
        assertEquals(CopyJob.Error.FILE_ALREADY_EXISTS, job.getFirstError());
        assertEquals("alpha", Files.readString(a.toPath()));
        assertEquals("new", Files.readString(b.toPath()));
        assertEquals("old", Files.readString(oldB.toPath()));
        assertArrayEquals(new String[] {"b.txt"}, dst.list());
    }
}
