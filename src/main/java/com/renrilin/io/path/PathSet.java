package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.DeltaList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class PathSet implements Serializable, Cloneable {
    private static final long serialVersionUID = -8317300220275558003L;
    private static final Logger log = LoggerFactory.getLogger(PathSet.class);
    private Os os;
    private final TreeSet<Path> paths;
    private boolean cleared;
    private transient List<Path> topLevelSelectedPaths;

    public PathSet() {
        paths = new TreeSet<>(new ReversePathComparator());
        cleared = false;
        getOs(); //initialize OS value
    }

    public Os getOs() {
        if (os == null) {
            os = SystemProperties.getOs();
        }
        return os;
    }

    public void setOs(Os os) {
        this.os = os;
    }

    /**
     * Check if the paths have been resolved. Resolution will isDirectory() not determinable.
     *
     * @return true if the state of the pathSet was changed
     */
    public boolean resolveUndeterminedPaths() {
        boolean changed;
        synchronized (paths) {
            changed = false;
            List<Path> toReAdd = new ArrayList<>();
            Iterator<Path> iter = paths.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                boolean und = path.isUndetermined();
                if (und && !PathSetVariables.isPathSetVariable(path)) {
                    File file = new File(path.getComparePath());
                    if (file.exists()) {
                        changed = true;
                        path.setUndetermined(false);
                        // If we have a folder that's undetermined, it's possible that we need to change
                        // a folder in the pathSet.
                        if (!path.isDirectory() && FileUtility.isDirectory(file)) {
                            log.debug("Resolving undetermined path to a directory. " + path);
                            // We don't want to modify objects within paths.  They are part of a TreeMap.
                            // If we modify the wrong part, the DataList is corrupted.
                            iter.remove();
                            Path newPath = path instanceof PathV3 ? new PathV3(path.getSafePath(), true)
                                    : new Path(path.getSafePath(), true);
                            newPath.setPlanUid(path.getPlanUid());
                            // We are interested in the safePath.
                            newPath.setSelected(path.isSelected());
                            toReAdd.add(newPath);
                        }
                    }
                }
            }
            if (toReAdd.size() > 0) {
                topLevelSelectedPaths = null;
                for (Path p : toReAdd) {
                    paths.add(p);
                }
                prune();
            }
        }
        return changed;
    }

    public boolean addPath(File file) {
        return addPath(new Path(file));
    }

    public boolean addPath(Path path) {
        return addPath(path, false);
    }

    public boolean addPath(Path path, boolean overrideChildPaths) {
        synchronized (paths) {
            try {
                topLevelSelectedPaths = null;
                if (paths.contains(path)) {
                    return false;
                }
                removeSameFilePath(path);
                boolean needed = isPathNeeded(path);
                if (overrideChildPaths) {
                    removeRedundantChildPathsWithOverride(path);
                } else {
                    removeRedundantChildPaths(path);
                }
                if (needed) {
                    paths.add(path);
                }
                return needed;
            } finally {
                cleared = paths.isEmpty();
            }
        }
    }

    public void addPaths(Collection<Path> paths) {
        synchronized (this.paths) {
            for (Path path : paths) {
                addPath(path);
            }
        }
    }

    /**
     * Returns a boolean reflecting whether all the planUids from all paths in this set are the same
     */
    boolean verifyPathsHaveSamePlanUid() {
        if (isEmpty()) {
            log.debug("PathSet is empty");
            // empty set is okay.
            return true;
        }
        Iterator<Path> iter = getAllPaths().iterator();
        Path firstPath = iter.next();
        boolean isV3 = firstPath instanceof PathV3;
        PlanUid planUid = firstPath.getPlanUid();
        while (iter.hasNext()) {
            Path path = iter.next();
            if ((path instanceof PathV3) != isV3) {
                log.info("Mismatch V3 and V1 paths: {} {}", path, firstPath);
                return false;
            }
            if (!Objects.equals(path.getPlanUid(), planUid)) {
                log.info("Mismatch planUids in paths of PathSet: {} {}", path, firstPath);
                return false;
            }
        }
        return true;
    }

    public boolean removePath(File file) {
        Path path = new Path(file);
        return removePath(path);
    }

    public boolean removePath(Path path) {
        path.setSelected(false);
        return addPath(path);
    }

    // Remove file 'with the same path name' but with different selection value.
    private boolean removeSameFilePath(Path path) {
        Path tmpPath = new Path(path.getComparePath(), path.isDirectory());
        tmpPath.setSelected(!path.isSelected());
        return paths.remove(tmpPath);
    }

    // Remove any child paths that are contained by the new path
    private void removeRedundantChildPathsWithOverride(Path parent) {
        Iterator<Path> iterator = paths.headSet(parent, false).descendingIterator();
        while (iterator.hasNext()) {
            Path path = iterator.next();
            if (!parent.contains(path)) {
                break;
            }
            iterator.remove();
        }
    }

    // Remove any child paths that are contained by the new path,
    // keeping those that lie below an already removed path
    private void removeRedundantChildPaths(Path parent) {
        Set<Path> removedPaths = new TreeSet<>(new ReversePathComparator());
        Iterator<Path> iterator = paths.headSet(parent, false).descendingIterator();
        nextPath:
        while (iterator.hasNext()) {
            Path path = iterator.next();
            if (!parent.contains(path)) {
                break;
            }
            for (Path removed : removedPaths) {
                if (removed.contains(path)) {
                    continue nextPath;
                }
            }
            iterator.remove();
            removedPaths.add(path);
        }
    }

    @Override
    public Object clone() {
        try {
            Object o = Serializer.copy(this);
            return o;
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PathSet.", e);
        }
    }

    private void prune() {
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();
            if (!isPathNeeded(path)) {
                iter.remove();
            }
        }
        cleared = paths.isEmpty();
    }

    private boolean isPathNeeded(Path path) {
        boolean selected = path.isSelected();
        // if a substitionVariable is unselected, it needs to be
        // retained
        if (!selected && PathSetVariables.isPathSetVariable(path)) {
            return true;
        }
        boolean inheritedValue;
        Path parentPath = path.getParent();
        if (parentPath != null) {
            inheritedValue = isSelected(parentPath);
        } else {
            inheritedValue = false;
        }
        return selected != inheritedValue;
    }

    public void clear() {
        synchronized (paths) {
            paths.clear();
            topLevelSelectedPaths = null;
            cleared = true;
        }
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    /**
     * Returns a collection of the uppermost selected paths in the path set. An empty collection is returned if there are no selected paths.
     *
     * @return The top level selected paths in the path set.
     */
    public Collection<Path> getTopLevelSelectedPaths() {
        synchronized (paths) {
            loadTopLevelSelectedPaths();
            return new ArrayList<>(topLevelSelectedPaths);
        }
    }

    private void loadTopLevelSelectedPaths() {
        synchronized (paths) {
            if (topLevelSelectedPaths == null) {
                topLevelSelectedPaths = new ArrayList<>(paths);
                Collections.reverse(topLevelSelectedPaths);
                Path previous = null;
                Iterator<Path> iter = topLevelSelectedPaths.iterator();
                while (iter.hasNext()) {
                    Path path = iter.next();
                    if (path.isSelected()) {
                        if (previous != null && previous.isDirectory()) {
                            if (previous.contains(path)) {
                                iter.remove();
                                continue;
                            }
                        }
                        previous = path;
                    } else {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns a collection of the FileId objects corresponding to the result of getTopLevelSelectedPaths().
     *
     * @return A collection of the FileId objects corresponding to the result of getTopLevelSelectedPaths().
     */
    public List<FileId> getTopLevelFileIds() {
        Collection<Path> selected = getTopLevelSelectedPaths();
        List<FileId> fileIds = new ArrayList<>(selected.size());
        for (Path path : selected) {
            FileId fileId = path.getFileId();
            fileIds.add(fileId);
        }
        return fileIds;
    }

    /**
     * Checks if the argument represents a directory and is also a parent of a child path in the path set.
     *
     * @param pathName
     * @param directory
     * @return True if pathName is a parent of a selected path in the path set, false otherwise.
     * @deprecated
     */
    @Deprecated
    public boolean isParentOfSelectedItem(String pathName, boolean directory) {
        Path path = new Path(pathName, directory);
        return isParentOfSelectedItem(path);
    }

    /**
     * Checks if the argument represents a directory and is also a parent of a child path in the path set.
     *
     * @param path
     * @return True if path is a parent of a selected path in the path set, false otherwise.
     */
    boolean isParentOfSelectedItem(Path path) {
        if (!path.isDirectory()) {
            return false;
        }
        synchronized (paths) {
            Set<Path> selectedPaths = paths.stream().filter(Path::isSelected).collect(Collectors.toSet());
            for (Path selectedPath : selectedPaths) {
                if (path.contains(selectedPath)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Path {} is a parent of the child path set - path={}", path, selectedPath);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    String analyzeAncestry(Path path) {
        if (!path.isDirectory()) {
            log.trace("Supplied path {} is not a directory", path);
            return "isParentOfSelectedPath=false";
        }
        synchronized (paths) {
            Set<Path> selectedPaths = paths.stream().filter(Path::isSelected).collect(Collectors.toSet());
            for (Path selectedPath : selectedPaths) {
                if (path.contains(selectedPath)) {
                    log.trace("Supplied path {} is a parent of the child path set - path={}", path, selectedPath);
                    return "isParentOfSelectedPath=true,parentOf=" + selectedPath.getComparePath();
                } else {
                    log.trace("Supplied path {} is not a parent of the child path set - path={}", path, selectedPath);
                }
            }
            return "isParentOfSelectedPath=false";
        }
    }

    /**
     * Indicates whether or not the passed file is included in the current file selection.
     *
     * @param file The file/folder check.
     * @return True if the file is selected.
     */
    public boolean isSelected(File file) {
        return isSelected(new Path(file));
    }

    /**
     * Indicates whether or not the passed file is included in the current file selection.
     *
     * @param comparePath The Path to check.
     * @return True if the file is selected.
     */
    public boolean isSelected(Path comparePath) {
        synchronized (paths) {
            String comparePathStr = comparePath.getComparePath();
            // macs may have volumes underneath /Volumes/ that were not explicitly selected
            if (FileUtility.isSafePathAVolume(comparePathStr) || (Os.Macintosh.equals(getOs()) && "/Volumes/".equals(comparePathStr))) {
                // if this is a volume, then simply return whether the volume was selected
                Path volumePath = new Path(comparePathStr, true);
                for (Path path : paths) {
                    if (path.compareTo(volumePath) == 0) {
                        return path.isSelected();
                    }
                }
                // if the volume isn't here, then its not selected
                return false;
            }

            for (Path path : paths) {
                if (path.contains(comparePath)) {
                    return path.isSelected();
                }
            }
            return false;
        }
    }

    String analyzeSelection(Path comparePath) {
        synchronized (paths) {
            String comparePathStr = comparePath.getComparePath();
            // macs may have volumes underneath /Volumes/ that were not explicitly selected
            if (FileUtility.isSafePathAVolume(comparePathStr) || (Os.Macintosh.equals(getOs()) && "/Volumes/".equals(comparePathStr))) {
                log.trace("Supplied path={} is a volume", comparePath);
                // if this is a volume, then simply return whether the volume was selected
                Path volumePath = new Path(comparePathStr, true);
                for (Path path : paths) {
                    if (path.compareTo(volumePath) == 0) {
                        if (path.isSelected()) {
                            return "selected=true,volume=true,matches=" + path.getComparePath();
                        } else {
                            return "selected=false,volume=true,matches=" + path.getComparePath();
                        }
                    }
                }
            } else {
                for (Path path : paths) {
                    if (path.contains(comparePath)) {
                        log.trace("Supplied path={} is contained by {}", comparePath, path);
                        if (path.isSelected()) {
                            return "selected=true,matches=" + path.getComparePath();
                        } else {
                            return "selected=false,matches=" + path.getComparePath();
                        }
                    } else {
                        log.trace("Supplied path={} is not contained by {}", comparePath, path);
                    }
                }
            }
        }
        log.trace("Supplied path={} exists outside of path selection", comparePath);
        return "selected=false";
    }

    /**
     * Indicates whether or not file id exists in the current file selection.
     *
     * @param id The file id check for.
     * @return True if the file id exists in the file selection.
     */
    public boolean exists(FileId id) {
        synchronized (paths) {
            for (Path path : paths) {
                if (path.getFileId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean equals(Object obj) {
        if (obj instanceof PathSet) {
            return matches((PathSet) obj);
        }
        return super.equals(obj);
    }

    public int hashCode() {
        return getChecksum().hashCode();
    }

    public String toString() {
        return paths + (cleared ? "cleared" : "");
    }

    public boolean matches(PathSet another) {
        return getChecksum().equals(another.getChecksum());
    }

    public MD5Value getChecksum() {
        synchronized (paths) {
            StringBuffer buffer = new StringBuffer();
            if (cleared) {
                buffer.append(cleared);
            }
            // sort the paths alphabetically by compare path
            paths.stream()
                 .sorted(Comparator.comparing(Path::getComparePath))
                 .forEachOrdered(p -> buffer.append(p.getChecksumString()));
            log.trace("Generated checksumString={} from pathSet={}", buffer.toString(), this);
            return MD5Digest.generateChecksum(buffer.toString());
        }
    }

    //Interface exposed for client access to raw collection of paths
    public Collection<Path> getAllPaths() {
        synchronized (paths) {
            List<Path> copy = new ArrayList<>(paths);
            Collections.reverse(copy);
            return copy;
        }
    }

    public Collection<Path> getAllSelectedPaths() {
        synchronized (paths) {
            Collection<Path> copy = getAllPaths();
            Iterator<Path> iter = copy.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                if (!path.isSelected()) {
                    iter.remove();
                }
            }
            return copy;
        }
    }

    public List<FileId> getAllSelectedFileIds() {
        Collection<Path> selectedPaths = getAllSelectedPaths();
        return selectedPaths.stream().sorted(Comparator.naturalOrder()).map(Path::getFileId).collect(Collectors.toList());
    }

    void removeEntry(Path path) {
        synchronized (paths) {
            topLevelSelectedPaths = null;
            paths.remove(path);
        }
    }

    public static class ReversePathComparator implements Comparator<Path>, Serializable {
        private static final long serialVersionUID = 710183028279463309L;

        public int compare(Path first, Path second) {
            return second.compareTo(first);
        }
    }

    public DeltaList<Path> buildDeltaList(PathSet other) {
        DeltaList<Path> pd = new DeltaList<>();
        Collection<Path> thisAllPaths = getAllPaths();
        Collection<Path> otherAllPaths = other.getAllPaths();
        pd.getAdditions().addAll(thisAllPaths);
        // If the second list does not contain the path, then it is a removal.
        for (Path path : otherAllPaths) {
            if (!thisAllPaths.contains(path)) {
                pd.getRemovals().add(path);
            }
        }
        return pd;
    }

    public void merge(DeltaList<Path> deltas) {
        List<Path> additions = deltas.getAdditions();
        List<Path> removals = deltas.getRemovals();
        // Process removals first.
        for (Path removal : removals) {
            this.removeEntry(removal);
        }
        for (Path addition : additions) {
            this.addPath(addition);
        }
        // Deal with variables.
        for (Path removal : removals) {
            if (removal.isSelected() && PathSetVariables.isPathSetVariable(removal)) {
                removal.setSelected(false);
                this.addPath(removal);
            }
        }
    }

    public boolean isEmpty() {
        Collection<Path> toSelectedPath = getTopLevelSelectedPaths();
        return !LangUtils.hasElements(toSelectedPath);
    }

    /**
     * Set the {@link PlanUid} in all paths on this PathSet.
     *
     * @param planUid the plan uid, not null
     */
    public void setPlanUidInPaths(PlanUid planUid) {
        Preconditions.checkNotNull(planUid, "planUid required");
        synchronized (paths) {
            for (Path path : paths) {
                PlanUid prev = path.getPlanUid();
                Preconditions.checkState(prev == null || prev.equals(planUid), "Cannot update PlanUid from " + prev + " to " + planUid);
                path.setPlanUid(planUid);
            }
        }
    }
}
