package com.renrilin.io.path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * A set of secure paths, each with a flag for whether the path is selected or not.
 * <p/>
 *
 * @see SecurePathSetBuilder to create a new SecurePathSet from a {@link PathSet}
 */
public class SecurePathSet implements Serializable {

    private static final long serialVersionUID = -8317300220275558003L;

    /**
     * Paths in reverse order, so nested paths come before their parents and, for the same path, not-selected entries
     * come before selected ones.
     */
    private final TreeSet<SecurePath> paths = new TreeSet<SecurePath>(new ReversePathComparator());
    /**
     * Lazily built cache of top-level selected paths. It is reset on every add.
     */
    private transient List<SecurePath> topLevelPaths;

    /**
     * Append a secure path build from a {@link Path}
     *
     * @see SecurePathSetBuilder to create a new SecurePathSet from a {@link PathSet}
     */
    public void addSecurePath(SecurePath path) {
        synchronized (paths) {
            paths.add(path);
            topLevelPaths = null;
        }
    }

    /**
     * Returns true if the path in this set is selected exactly or if this path is a parent folder of the files in this
     * set.
     */
    public boolean isSelectedOrParent(String comparePath, boolean isDirectory) {
        boolean response;
        synchronized (paths) {
            // Both checks run under one lock, so no add can come between them.
            response = isSelected(comparePath, isDirectory) || isParentOfPathSet(comparePath, isDirectory);
        }

        return response;
    }

    /**
     * Check whether a single path is selected in this file set. A directory that is not selected itself still counts
     * as selected when a selected path lies under it.
     *
     * @param comparePath The string to compare in this set.
     * @param isDirectory true is comparePath is a directory, false otherwise
     */
    public boolean isSelected(final String comparePath, boolean isDirectory) {
        synchronized (paths) {
            boolean select = false;
            // The first containing entry in reverse order, the deepest one, decides.
            for (SecurePath path : paths) {
                if (path.contains(comparePath)) {
                    select = path.isSelected();
                    break;
                }
            }

            // An unselected directory still counts as selected when any selected entry lies under
            // it.
            if (!select && isDirectory) {
                select = hasSelectedChildren(new SecurePath(comparePath, false));
            }

            return select;
        }
    }

    /**
     * Check if this secure path set contains any selected paths under the given secure parent path.
     *
     * @param parent The parent path to check.
     * @return true if at least one selected path exists under the given parent.
     */
    private boolean hasSelectedChildren(SecurePath parent) {
        for (SecurePath path : paths) {
            if (path.isSelected() && parent.contains(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the given parent path is a parent, grandparent, etc.. of at least one path in this path set.
     *
     * @param parentPath  The parent path we are examining.
     * @param isDirectory True if the parent path is a directory.
     */
    public boolean isParentOfPathSet(String parentPath, boolean isDirectory) {
        // an important shortcut
        if (!isDirectory) {
            return false;
        }

        SecurePath secure = new SecurePath(parentPath, true);
        synchronized (paths) {
            // Only top-level selected entries are checked, so an unselected entry under the
            // directory does not count.
            loadTopLevelPaths();
            for (SecurePath topLevel : topLevelPaths) {
                if (secure.contains(topLevel)) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<SecurePath> getAllPaths() {
        synchronized (paths) {
            // Returned in ascending order, the reverse of storage order.
            List<SecurePath> paths = new ArrayList<SecurePath>(this.paths);
            Collections.reverse(paths);
            return paths;
        }
    }

    public Collection<SecurePath> getTopLevelPaths() {
        synchronized (paths) {
            loadTopLevelPaths();
            return new ArrayList<SecurePath>(topLevelPaths);
        }
    }

    private void loadTopLevelPaths() {
        synchronized (paths) {
            if (topLevelPaths == null) {
                topLevelPaths = new ArrayList<SecurePath>(paths);
                Collections.reverse(topLevelPaths);
                SecurePath previous = null;
                for (Iterator<SecurePath> iterator = topLevelPaths.iterator(); iterator.hasNext(); ) {
                    SecurePath path = iterator.next();
                    if (path.isSelected()) {
                        // A selected path is dropped when the last kept path contains it. Unlike
                        // PathSet, no directory check is made, and previous only advances on kept
                        // paths.
                        if (previous != null && previous.contains(path)) {
                            iterator.remove();
                        } else {
                            previous = path;
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Where non-selected paths are first in the list.
     */
    private static class ReversePathComparator implements Comparator<SecurePath>, Serializable {

        private static final long serialVersionUID = -1455882158023623346L;

        @Override
        public int compare(SecurePath first, SecurePath second) {
            return second.compareTo(first);
        }
    }

    private static class SecurePathComparator implements Comparator<SecurePath>, Serializable {

        private static final long serialVersionUID = -4735236886541828535L;

        @Override
        public int compare(SecurePath first, SecurePath second) {
            return first.compareTo(second);
        }
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("SecurePathSet[");
        b.append("paths = ").append(paths);
        b.append("]");
        return b.toString();
    }
}
