/*
 * Drives a VolumeWatcher whose volume listing is replaced by a mutable list. It checks that
 * handlers get the first listing as initial volumes and later differences as added and removed
 * sets. A RootPaths handler is registered too, so its path set must follow the mounted volumes.
 */
package com.renrilin.os;

import com.renrilin.io.path.PathV3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class VolumeWatcherTest {

    @Test
    void reportsAddedAndRemovedVolumes(@TempDir File dir) throws Exception {
        Volume usb = new Volume("usb", new File(dir, "usb"));
        Volume backup = new Volume("backup", new File(dir, "backup"));
        List<Volume> mounted = new CopyOnWriteArrayList<>(List.of(usb));
        List<String> changes = new CopyOnWriteArrayList<>();
        RootPaths roots = new RootPaths();

        // A 60 second delay keeps the watcher from polling again until setDelay(20) shortens it,
        // so the swap below is seen only after that call.
        VolumeWatcher watcher = new VolumeWatcher(60_000) {
            @Override
            protected List<Volume> getVolumes() {
                // Returns a copy, so the list handed to the watcher is not changed by later edits
                // to mounted.
                return new ArrayList<>(mounted);
            }
        };
        watcher.addHandler(roots);
        watcher.addHandler(new VolumeWatcher.IVolumeHandler() {
            public void initialVolumes(Collection<Volume> volumes) {
                changes.add("initial " + volumes);
            }

            public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
                changes.add("added " + added + " removed " + removed);
            }
        });
        watcher.start(true);
        try {
            awaitSize(changes, 1);
            assertEquals("initial [" + usb + "]", changes.get(0));
            assertEquals(Set.of(new PathV3(usb.getRootDir().getPath(), true)), roots.getPaths());

            // Replacing usb with backup in one step gives one change with one added and one
            // removed volume.
            mounted.set(0, backup);
            watcher.setDelay(20);
            awaitSize(changes, 2);
            assertEquals("added [" + backup + "] removed [" + usb + "]", changes.get(1));
            assertEquals(Set.of(RootPaths.newPath(backup)), roots.getPaths());
        } finally {
            // Stopping and joining keeps the watcher thread from outliving the test.
            watcher.stop();
            watcher.join();
        }
    }

    /**
     * Polls every 20 ms and fails after 20 seconds.
     */
    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (list.size() < size) {
            assertTrue(System.currentTimeMillis() < end, "timed out, got " + list);
            Thread.sleep(20);
        }
    }
}
