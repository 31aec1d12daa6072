/*
 * Checks that StatsFileBuilder writes a job's statistics to a new timestamped .stats file under
 * root/jobName, one key=value line per map entry in iteration order. It also checks that .stats
 * files older than a cutoff are removed, while newer ones and files of other kinds stay. Old files
 * are faked by backdating their modification times.
 */
package com.renrilin.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsFileBuilderTest {

    private static File oldFile(File dir, String name, long daysAgo) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), "x");
        // setLastModified reports failure with false, and asserting on it keeps a silently ignored
        // backdate from making the prune checks meaningless.
        assertTrue(f.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
        return f;
    }

    @Test
    void writesTimestampedStatsAndPrunesOldOnes(@TempDir Path root) throws Exception {
        File jobDir = root.resolve("Nightly").toFile();
        assertTrue(jobDir.mkdirs());
        // The 40-day stats file should go while the 20-day one stays, so the cutoff lies between
        // 20 and 40 days; notes.txt at 40 days shows pruning covers only .stats names.
        File expired = oldFile(jobDir, "2020-01-01_000000.stats", 40);
        File kept = oldFile(jobDir, "2020-02-01_000000.stats", 20);
        File other = oldFile(jobDir, "notes.txt", 40);

        StatsFileBuilder<Map<String, Integer>> builder = new StatsFileBuilder<>("Nightly");
        builder.setRootDirName(root.toString() + "/");
        // LinkedHashMap fixes the entry order, which the file content check relies on.
        Map<String, Integer> stats = new LinkedHashMap<>();
        stats.put("files", 12);
        stats.put("errors", 0);
        builder.build(stats);

        // The planted files all start with 2020, so this filter finds only the newly written file
        // by its date_time digit shape.
        File[] written = jobDir.listFiles((d, n) -> n.matches("\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.stats") && !n.startsWith("2020"));
        assertEquals(1, written.length);
        assertEquals("files=12\nerrors=0\n", Files.readString(written[0].toPath()));
        assertFalse(expired.exists());
        assertTrue(kept.exists());
        assertTrue(other.exists());
    }
}
