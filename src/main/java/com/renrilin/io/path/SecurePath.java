/*
 * Holds a path string plus a selected flag, with directories marked by a trailing slash.
 * Containment and nesting are plain string-prefix tests, and ordering sorts by path, then puts
 * selected entries before unselected ones.
 */
package com.renrilin.io.path;

import java.io.Serializable;

public class SecurePath implements Serializable, Comparable<SecurePath> {

    private static final long serialVersionUID = -1669116084083850665L;
    private final String path;
    private boolean selected = true;

    public SecurePath(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return path.endsWith("/");
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isNested(SecurePath parent) {
        return isNested(parent.path, parent.isDirectory());
    }

    boolean isNested(String parentPath, boolean isDirectory) {
        // The parent must be a directory and the child strictly longer, e.g. "a/b/c" nests in
        // "a/b/", but "a/b/" does not nest in itself.
        return (isDirectory && (path.length() > parentPath.length()) && path.startsWith(parentPath));
    }

    public boolean contains(SecurePath child) {
        return contains(child.path);
    }

    boolean contains(String childPath) {
        // Equality counts, so "a/" contains both "a/" and "a/x"; as a raw prefix test, "a" also
        // contains "ab".
        return (path.length() <= childPath.length() && childPath.startsWith(path));
    }

    @Override
    public int compareTo(SecurePath another) {
        int compare = path.compareTo(another.path);
        if (compare == 0) {
            // For equal paths the selected entry sorts first, so +x comes before -x. hashCode uses
            // the path only, which stays consistent because equal objects share a path.
            compare = (selected == another.selected) ? 0 : (selected) ? -1 : 1;
        }
        return compare;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof SecurePath) {
            return compareTo((SecurePath) obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return (selected ? "+" : "-") + path;
    }

}
