/*
 * Runs the inotify driver through a FileChangePublisher over a temporary tree whose rules leave
 * out any directory named "skipped". The test waits both for events and for the driver's watch
 * count. This shows that the kept directory and a newly made directory get watches while the
 * skipped one gets none. It then stops and restarts watching, and after stop it checks that
 * FinishedEvent is the last event and that all "inot-" threads end. The second test checks the
 * version thresholds for glibc and the kernel.
 */
package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.event.IEvent;
import com.renrilin.io.path.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class JNAInotifyFileWatcherDriverTest {
    private final List<IEvent> events = new CopyOnWriteArrayList<>();

    /**
     * Polls the condition every 20 ms and fails the test, naming what was awaited, once 20 s have
     * passed.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private void awaitEvent(Class<?> type, File f) throws InterruptedException {
        await(type.getSimpleName() + " " + f, () -> events.stream().anyMatch(e -> type.isInstance(e)
            && ((FileEvent) e).getFilepath().equals(f.getAbsolutePath())));
    }

    /**
     * Counts the live threads whose names start with "inot-", so that a count of zero shows the
     * driver's threads have ended.
     */
    private static long inotifyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("inot-")).count();
    }

    @Test
    void reportsChangesUnderTheSelectedTreeAndStopsCleanly(@TempDir File root) throws Exception {
        File skipped = new File(root, "skipped");
        File kept = new File(root, "kept");
        assertTrue(skipped.mkdir() && kept.mkdir());
        // Any file named "skipped" is rejected, and only the root is a selected path, so the
        // driver should watch the root and its other subdirectories.
        IBackupPathsRules rules = new IBackupPathsRules() {
            public boolean isSelected(File file) {
                return !file.getName().equals("skipped");
            }

            public Set<Path> getSelectedPaths() {
                return Set.of(new Path(root, true));
            }
        };
        JNAInotifyFileWatcherDriver driver = new JNAInotifyFileWatcherDriver(rules);
        FileChangePublisher watcher = new FileChangePublisher(driver);
        watcher.addListener(events::add, FileEvent.class);
        watcher.addListener(events::add, FinishedEvent.class);
        try {
            watcher.startWatching(root);
            // The watch count is 2 for the root and "kept"; "skipped" gets no watch because the
            // rules reject it.
            await("watches on root and kept", () -> driver.getWatchCount() == 2);

            File a = new File(root, "a.txt");
            Files.writeString(a.toPath(), "one");
            awaitEvent(FileCreatedEvent.class, a);
            Files.writeString(a.toPath(), "two");
            awaitEvent(FileModifiedEvent.class, a);

            File b = new File(kept, "b.txt");
            File c = new File(root, "c.txt");
            assertTrue(a.renameTo(c));
            assertTrue(b.createNewFile());
            awaitEvent(FileDeletedEvent.class, a);
            awaitEvent(FileCreatedEvent.class, c);
            awaitEvent(FileCreatedEvent.class, b);

            File sub = new File(root, "new");
            assertTrue(sub.mkdir());
            awaitEvent(FileCreatedEvent.class, sub);
            // d.txt is created only once the new directory's watch exists; creating it earlier
            // could go unseen.
            await("watch on the new directory", () -> driver.getWatchCount() == 3);
            File d = new File(sub, "d.txt");
            assertTrue(d.createNewFile());
            awaitEvent(FileCreatedEvent.class, d);

            File x = new File(skipped, "x.txt");
            assertTrue(x.createNewFile());
            assertTrue(c.delete());
            awaitEvent(FileDeletedEvent.class, c);
            // x.txt is created before c.txt is deleted, so by the time c's deletion is seen, an
            // event for x would also have arrived had its directory been watched.
            assertTrue(events.stream().noneMatch(e -> e.toString().contains("x.txt")), "no watch in a skipped dir");

            // stopping drops every watch (the manager restarts with a new reader); watching again adds them back
            watcher.stopWatching(root);
            assertEquals(0, driver.getWatchCount());
            watcher.startWatching(root);
            // The count returns to 3, for the root, "kept" and "new".
            await("watches after restart", () -> driver.getWatchCount() == 3);
            File e = new File(sub, "e.txt");
            assertTrue(e.createNewFile());
            awaitEvent(FileCreatedEvent.class, e);
        } finally {
            watcher.stop();
        }
        // stop must publish FinishedEvent after every file event.
        assertTrue(events.get(events.size() - 1) instanceof FinishedEvent);
        await("inotify threads to end", () -> inotifyThreads() == 0);
    }

    @Test
    void versionChecksNeedGlibc24AndKernel2613() {
        assertTrue(InotifyManager.isGlibcSupported("2.4"));
        assertTrue(InotifyManager.isGlibcSupported("3.0"));
        // Anything below glibc 2.4 is refused, and so is a bare major number such as "2".
        assertFalse(InotifyManager.isGlibcSupported("2.3.6"));
        assertFalse(InotifyManager.isGlibcSupported("2"));
        assertTrue(InotifyManager.isKernelSupported("2.6.13-default"));
        assertTrue(InotifyManager.isKernelSupported("6.1.0-18-arm64"));
        assertFalse(InotifyManager.isKernelSupported("2.6.12"));
        // A kernel version must reach 2.6.13; "6.1", which has only two parts, is refused.
        assertFalse(InotifyManager.isKernelSupported("6.1"));
        assertTrue(new InotifyManager().isSupportedPlatform());
    }
}
