package com.renrilin.os;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.linux.LinuxFileSystem;
import com.renrilin.os.mac.MacFileSystem;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.os.win.WindowsFileSystem;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A set of utility methods to match files with root files.
 */
public class RootPathsUtility {
    /** Logging support. */
    private static final Logger log = LoggerFactory.getLogger(RootPathsUtility.class);
    private final FileUtilityService fileUtility;
    private final IFileSystem fileSystem;

    /**
     * Picks the IFileSystem for the running OS and a new FileUtilityService.
     */
    public RootPathsUtility() {
        this(new FileUtilityService());
    }

    public RootPathsUtility(final FileUtilityService fileUtility) {
        this(fileUtility, getFileSystem());
    }

    public RootPathsUtility(final FileUtilityService fileUtility, final IFileSystem fileSystem) {
        super();
        this.fileUtility = fileUtility;
        this.fileSystem = fileSystem;

    }

    /**
     * Chooses by SystemProperties directly, not through isOs, so overriding isOs does not change
     * which IFileSystem the shorter constructors pick. Any OS that is neither Windows nor Mac gets
     * the Linux implementation.
     */
    private static IFileSystem getFileSystem() {
        IFileSystem fileSystem;
        if (SystemProperties.isOs(Os.Windows)) {
            fileSystem = new WindowsFileSystem();
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            fileSystem = new MacFileSystem();
        } else {
            fileSystem = new LinuxFileSystem();
        }
        return fileSystem;
    }

    /**
     * Returns the list of root {@link Volume}s, keeping only fixed drives on Windows.
     *
     * @return the list of root {@link Volume}s
     * @see #getRootFiles()
     */
    public List<Volume> getFixedRootFiles() {
        // On Windows getRootFiles builds its own ArrayList, so removing through the iterator is
        // supported; on other systems nothing is removed.
        List<Volume> rootFiles = this.getRootFiles();
        for (final Iterator<Volume> roots = rootFiles.iterator(); roots.hasNext(); ) {
            final Volume root = roots.next();
            if (this.isOs(Os.Windows)) {
                // only take fixed rootFiles on windows
                int type = this.fileSystem.getDriveType(root.getRootDir());
                // Keeps only drive type 3. Other types that isValidRoot accepts are still dropped
                // here.
                if (type != 3) {
                    roots.remove();
                }
            }
        }
        return rootFiles;
    }

    /**
     * Fetch all roots of all storage.
     *
     * @return - a list of the root paths
     * @see #getFixedRootFiles()
     */
    public List<Volume> getRootFiles() {
        List<Volume> roots;
        // Only Mac asks the volume enumerator. If that returns nothing, File.listRoots is used, as
        // on every other OS.
        if (this.isOs(Os.Macintosh)) {
            roots = this.getVolumes();
        } else {
            roots = new ArrayList<Volume>();
        }

        if (roots.isEmpty()) {
            File[] fileRoots = this.listRoots();
            if (log.isTraceEnabled()) {
                // The drive type is queried only for this trace message, so the extra call is
                // skipped when tracing is off.
                log.trace("File.listRoots() = {}", new Object[]{Arrays.asList(fileRoots)});
            }
            for (File f : fileRoots) {
                if (this.isValidRoot(f)) {
                    Volume v = new Volume(f.getName(), f);
                    roots.add(v);
                    log.trace("Include: {}", new Object[]{v});
                } else {
                    // not a valid root
                    if (log.isTraceEnabled()) {
                        if (this.isOs(Os.Windows)) {
                            int type = this.fileSystem.getDriveType(f);
                            log.trace("Exclude: {}; driveType={}", new Object[]{f, type});
                        } else {
                            log.trace("Exclude: {}", new Object[]{f});
                        }
                    }
                }
            }
        }

        // Sorts in place, so the list from getVolumes must be mutable and Volume must be
        // comparable.
        Collections.sort(roots);
        log.trace("RootFiles = {}", new Object[]{roots});

        return roots;
    }

    /**
     * On Mac, this will get the name of the root "/" volume.
     *
     * @return the volumeName or null
     */
    public String getMacRootVolumeName() {
        // Returns null on every OS but Mac. Each call enumerates the roots again.
        String macRootDriveName = null;
        if (this.isOs(Os.Macintosh)) {
            List<Volume> rootFiles = this.getRootFiles();
            for (Volume v : rootFiles) {
                if (v.getRootDir().getAbsolutePath().equals("/")) {
                    macRootDriveName = v.getName();
                    break;
                }
            }
            // if we didn't get anything from the loop, ask the file utility
            if (!LangUtils.hasValue(macRootDriveName)) {
                macRootDriveName = this.fileUtility.getMacRootVolumeName();
            }
        }
        return macRootDriveName;
    }

    /**
     * Off Windows every root is valid. On Windows any drive type other than 2, 3, 4 or 6 is
     * rejected, and type 2 is rejected when the path starts with A or B. The path is upper-cased
     * first, so "a:\" is excluded too.
     */
    public boolean isValidRoot(File file) {
        if (!this.isOs(Os.Windows)) {
            return true;
        }

        // fixed, RAM disk and remote drives are valid; removable ones too unless they are floppy drives A: or B:
        int driveType = this.fileSystem.getDriveType(file);
        if (driveType == 3 || driveType == 6 || driveType == 4) {
            return true;
        }

        String name = file.getPath().toUpperCase();
        if (driveType != 2 || name.startsWith("A") || name.startsWith("B")) {
            return false;
        }
        return true;
    }

    /**
     * Given a set of roots, determine that the root of the passed path is actually on the disk right now.
     *
     * @param rootPaths the paths object holding roots
     * @param child     the child path to check.
     * @return true if the root exists on disk.
     */
    public boolean isRootOnDisk(RootPaths rootPaths, Path child) {
        // When no root matches, this returns false without refreshing. When a root matches but is
        // missing from disk, it also returns false, but first reloads rootPaths with the current
        // roots, so a later call may match differently.
        Set<PathV3> parents = rootPaths.getPaths();
        Optional<Path> root = this.getRoot(parents, child);
        if (!root.isPresent()) {
            return false;
        }
        boolean rootExists = this.fileUtility.fileExists(new File(root.get().getSafePath()));
        if (!rootExists) {
            List<Volume> newRootFiles = this.getRootFiles();
            log.debug("Root not found. updating root paths. {}", new Object[]{newRootFiles});
            rootPaths.initialVolumes(newRootFiles);
        }
        return rootExists;
    }

    /**
     * Walks up from the child path and returns the nearest ancestor (or the path itself) contained in the set. On Mac
     * the search stops at "/Volumes/".
     *
     * @param rootPaths the set of PathV3's
     * @param child     the path containing the root we want
     * @return the matching path of the set, or an empty Optional if none matches
     */
    public Optional<Path> getRoot(final Set<PathV3> rootPaths, final Path child) {
        // Wrapping the child as a PathV3 lets the first lookup compare against the set's PathV3
        // entries. The path itself is returned when it is in the set.
        Path parent = new PathV3(child);
        while (parent != null && !rootPaths.contains(parent)) {
            parent = parent.getParent();

            // The check runs after each step up, so a path under an unmatched volume stops here
            // instead of reaching "/". Example: "/Volumes/Disk/a" with only "/" in the set gives
            // empty, not "/".
            if (parent != null && this.isOs(Os.Macintosh)) {
                if (parent.getComparePath().equals("/Volumes/")) {
                    return Optional.empty();
                }
            }
        }

        return Optional.ofNullable(parent);
    }

    /**
     * Overriding these three changes every OS check and enumeration that this class makes through
     * them.
     */
    protected boolean isOs(Os os) {
        return SystemProperties.isOs(os);
    }

    protected List<Volume> getVolumes() {
        return VolumeEnumerator.getVolumes();
    }

    protected File[] listRoots() {
        return File.listRoots();
    }

}
