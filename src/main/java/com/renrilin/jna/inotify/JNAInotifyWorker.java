package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Adds inotify watches, through the {@link InotifyManager}, to the directories of the watched roots: each root and,
 * when sub directories are watched, every directory below it that the rules select or that holds a selected path.
 * Symbolic links are not followed. Runs in its own thread; {@link #stop()} ends it early.
 */
public class JNAInotifyWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(JNAInotifyWorker.class);

    private final List<File> roots;
    private final boolean watchSubDirs;
    private final IBackupPathsRules rules;
    private final InotifyManager manager;

    private volatile boolean stopped = false;

    public JNAInotifyWorker(Collection<File> roots, boolean watchSubDirs, IBackupPathsRules rules,
        InotifyManager manager) {
        // Copied, so changes to the caller's collection after construction do not alter the walk.
        this.roots = new ArrayList<>(roots);
        this.watchSubDirs = watchSubDirs;
        this.rules = rules;
        this.manager = manager;
    }

    @Override
    public void run() {
        log.info("Adding watches for roots={}, watchSubDirs={}", roots, watchSubDirs);
        int count = 0;
        Deque<File> dirs = new ArrayDeque<>();
        for (File root : roots) {
            // A root that is missing or is not a directory gets no watch and is not walked.
            if (root.isDirectory()) {
                dirs.add(root);
            }
        }

        // Breadth-first walk. stop() is seen only between directories, so the directory in hand is
        // still watched and listed.
        while (!stopped && !dirs.isEmpty()) {
            File dir = dirs.poll();
            // A watch that fails is not counted, but its children are still walked.
            if (manager.watch(dir)) {
                count++;
            }
            if (!watchSubDirs) {
                continue;
            }

            File[] children = dir.listFiles();
            // Null when the directory cannot be read or has vanished since it was queued; its
            // subtree is then skipped.
            if (children == null) {
                continue;
            }
            for (File child : children) {
                // Not following links keeps the walk inside the roots and out of cycles through a
                // link to an ancestor.
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()) && isWanted(child)) {
                    dirs.add(child);
                }
            }
        }

        log.info("Watches added={}, stopped={}, watchCount={}", count, stopped, manager.getWatchCount());
    }

    /**
     * @return true if the directory is selected by the rules, or is the parent of a selected path
     */
    private boolean isWanted(File dir) {
        // Without rules every directory is wanted.
        if (rules == null || rules.isSelected(dir)) {
            return true;
        }

        Set<Path> selected = rules.getSelectedPaths();
        if (selected != null) {
            // A directory the rules do not select is still walked when it contains a selected
            // path, so the walk can go down to that path.
            Path dirPath = new Path(dir, true);
            for (Path p : selected) {
                if (p.isSelected() && dirPath.contains(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
