package com.renrilin.os.mac.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mounted volumes of macOS from /Volumes. The boot volume is there as a link to "/", so it comes back
 * with its name and "/" as its root.
 */
public class VolumeEnumerator {
    private static final Logger log = LoggerFactory.getLogger(VolumeEnumerator.class);

    private static final File VOLUMES_DIR = new File("/Volumes");

    private VolumeEnumerator() {
    }

    /**
     * @return the volumes, or an empty list if /Volumes cannot be read
     */
    public static List<Volume> getVolumes() {
        return getVolumes(VOLUMES_DIR);
    }

    static List<Volume> getVolumes(File volumesDir) {
        List<Volume> volumes = new ArrayList<Volume>();
        // listFiles gives null when the directory is missing or unreadable; that yields an empty
        // list, not an error.
        File[] entries = volumesDir.listFiles();
        if (entries == null) {
            log.debug("Unable to list volumes in {}", volumesDir);
            return volumes;
        }

        for (File entry : entries) {
            // Plain files are skipped; a link to a directory passes, since isDirectory follows
            // links.
            if (!entry.isDirectory()) {
                continue;
            }
            File root;
            try {
                // The canonical form turns the boot volume's link into "/"; if resolving fails,
                // the entry's own path serves as the root.
                root = entry.getCanonicalFile();
            } catch (IOException e) {
                log.debug("Unable to resolve volume {}, using it as is", entry, e);
                root = entry;
            }
            // The name comes from the entry, not the root, so the boot volume keeps its name
            // instead of the empty name of "/".
            volumes.add(new Volume(entry.getName(), root));
        }
        return volumes;
    }
}
