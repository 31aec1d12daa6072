/*
 * Runs the polling watcher driver behind a FileChangePublisher and checks that real changes in a
 * temporary directory come back as created, modified and deleted events. Both scan intervals are
 * 50 ms, and every FileEvent lands in a shared list that awaitEvent polls. A rename is expected to
 * show up as a deletion of the old path plus a creation of the new one. After stop, the test waits
 * for the driver thread to end. It then checks that deleted events name only paths the test really
 * removed.
 */
package com.renrilin.io.filewatcher.drivers;

import com.renrilin.event.IEvent;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class CacheFileWatcherDriverTest {
    /**
     * The listener adds events while the test thread streams the list, possibly at the same time;
     * a copy-on-write list lets both run without a ConcurrentModificationException.
     */
    private final List<IEvent> events = new CopyOnWriteArrayList<>();

    private void awaitEvent(Class<?> type, File f) throws InterruptedException {
        // The list is checked every 20 ms until an event of the given class with the file's
        // absolute path appears; after 20 s the assertion fails the test with the awaited type and
        // file in the message.
        long end = System.currentTimeMillis() + 20_000;
        while (events.stream().noneMatch(e -> type.isInstance(e)
            && ((FileEvent) e).getFilepath().equals(f.getAbsolutePath()))) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + type.getSimpleName() + " " + f);
            Thread.sleep(20);
        }
    }

    @Test
    void scanningReportsCreatedModifiedDeletedAndRenamedFiles(@TempDir File root) throws Exception {
        CacheFileWatcherDriver driver = new CacheFileWatcherDriver();
        // Short intervals make a scan run about every 50 ms, so each awaited event comes quickly.
        driver.setCheckInterval(50);
        driver.setCheckIntervalAfterChange(50);
        FileChangePublisher watcher = new FileChangePublisher(driver);
        watcher.addListener(events::add, FileEvent.class);
        // directory times are coarse: start from old ones so that each change gives a new one
        long old = System.currentTimeMillis() - 60_000;
        assertTrue(root.setLastModified(old));
        try {
            watcher.startWatching(root);
            File a = new File(root, "a.txt");
            Files.writeString(a.toPath(), "one");
            awaitEvent(FileCreatedEvent.class, a);

            // Moving the time 5 s forward gives a timestamp that differs from the one seen at
            // creation even where file times are coarse, and it does so without rewriting the
            // content.
            assertTrue(a.setLastModified(a.lastModified() + 5000));
            awaitEvent(FileModifiedEvent.class, a);

            File sub = new File(root, "new");
            assertTrue(sub.mkdir());
            awaitEvent(FileCreatedEvent.class, sub);
            // Putting the new directory back to the old time means that adding b.txt later gives
            // it a clearly newer time.
            assertTrue(sub.setLastModified(old));
            File b = new File(sub, "b.txt");
            assertTrue(b.createNewFile());
            awaitEvent(FileCreatedEvent.class, b);

            File c = new File(root, "c.txt");
            // Only a deletion of a.txt and a creation of c.txt are awaited; no separate rename
            // event is expected.
            assertTrue(a.renameTo(c));
            awaitEvent(FileDeletedEvent.class, a);
            awaitEvent(FileCreatedEvent.class, c);

            // the directory is gone when it is seen, but the event still says it was one
            assertTrue(b.delete() && sub.delete());
            awaitEvent(FileDeletedEvent.class, sub);
            assertTrue(events.stream().anyMatch(e -> e instanceof FileDeletedEvent
                && ((FileEvent) e).getFilepath().equals(sub.getAbsolutePath()) && ((FileEvent) e).getDirectory()));
        } finally {
            watcher.stop();
        }
        // stop does not wait for the scanning thread, so this loop gives it up to 20 s to end
        // before the final check runs.
        for (long end = System.currentTimeMillis() + 20_000; driver.isAlive(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "watcher thread still running");
        }
        // Any deletion of a path other than one ending in /a.txt, /new or /b.txt fails the test,
        // for example a spurious deletion of c.txt or of the root.
        assertFalse(events.stream().anyMatch(e -> e instanceof FileDeletedEvent
            && !((FileEvent) e).getFilepath().matches(".*/(a\\.txt|new|b\\.txt)")));
    }
}
