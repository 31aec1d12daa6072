package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * This object represents a path to a file or folder. It is completely a POJO.
 */
public class Path implements Serializable, Comparable<Path>{

    /**
     * Invariant: path has separators fixed and ends with '/' exactly when it is a directory.
     * Comparison, hashing and contains() rely on that trailing slash.
     */
    private static final long serialVersionUID = -6684947321471190618L;

    /** selection type constants **/
    @Deprecated protected static final String TYPE_WATCH   = "w";
    @Deprecated protected static final String TYPE_NOWATCH = "n";
    public static final  String TYPE_DEFAULT = TYPE_WATCH;
    
    protected final String  path;

    /**
     * Whether this path is a directory. Use isDirectory() to get this value.
     */
    private final Boolean  directory;
    protected String  type;
    protected boolean selected;
    protected boolean undetermined;

    private static final Logger log = LoggerFactory.getLogger(Path.class);

    @Deprecated protected PlanUid planUid;

    /**
     * Construct a selected path
     */
    @Deprecated
    public Path(File path) {
        // Directory status is read through FileUtility.isDirectory once, at construction.
        this(path, FileUtility.isDirectory(path));
    }

    public Path(File path, boolean directory) {
        this(path.getPath(), directory);
    }

    /**
     * Construct a selected path, repairing with directorySlash if needed.
     */
    public Path(String path, boolean directory) {
        this.  path = getComparePath(FileUtility.fixSeparators(path), directory);
        // The flag is derived from the trailing slash, so new Path("/a/", false) is still a
        // directory.
        this.  directory = this.path.endsWith("/");  //result will have directory trailing slash if it was passed
        this.  type = TYPE_WATCH;
        // New paths start selected, watched and determined.
        this.  selected = true;
        this.  undetermined = false;
    }

    /**
     * Construct a path with the given selected value.
     */
    public Path(String path, boolean directory, boolean set){
        this(path, directory);
        // Only selected changes here. The type stays watch even when set is false, unlike
        // setSelected(false).
        this.selected =  set;
    }

    /**
     * Appends '/' only for directories, so ("/a", true) gives "/a/". A file path is returned as
     * passed.
     */
    public static String getComparePath(String path, boolean directory) {
        if (directory && !path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /**
     *  Gets the cleaned up version of the path used for comparing Paths works, but it's an overloaded name that means
     *  different things in different places so consider getSafePath() instead.
     */
    public String getComparePath() {
        return this.path;
    }

    /**
     * Gets the path with the trailing slash removed if needed.
     * 
     *  @return the safe path
     */
    public String getSafePath() {
        return getSafePath(this.path);
    }

    public boolean isDirectory() {
        // Falls back to the trailing slash when directory is null.
        return directory != null ? directory.booleanValue() : path.endsWith("/");
    }

    public String getName() {
        return getName(path);
    }

    /**
     * Returns the parent with its trailing slash, e.g. "/a/b/" gives "/a/" and "/a" gives "/".
     * Returns null for "/", a name with no '/', or a Windows root. The path must not be null.
     */
    public static String getParentPath(String path) {
        String parentPath = null;
        String cleanPath = getSafePath(path);
        int index = cleanPath.lastIndexOf('/');
        if (cleanPath.length() > 1 && index > -1 && !FileUtility.isWindowsRoot(cleanPath)) {
            parentPath = cleanPath.substring(0, index + 1);
        }
        return parentPath;
    }

    public static String getSafeParentPath(String path) {
        // A null parent passes through as null.
        return getSafePath(getParentPath(path));
    }

    public static String getName(String path) {
        // A Windows root is its own name.
        if (FileUtility.isWindowsRoot(path)) {
            return path;
        }

        String cleanPath = getSafePath(path);
        int index = cleanPath.lastIndexOf('/');
        // For example "/a/b/" gives "b". A path with no '/' is returned whole.
        return (index > -1 ? cleanPath.substring(index + 1) : cleanPath);
    }

    public static String getSafePath(String path) {
        if(path == null) {
            return null;
        }
        path = FileUtility.fixSeparators(path);
        int count = path.length();
        // Strips every trailing slash, e.g. "/a//" gives "/a". It never shortens "/" and never
        // touches a Windows root. Null in gives null out.
        while (count > 1 && path.endsWith("/") && !FileUtility.isWindowsRoot(path)) {
            path = path.substring(0, --count);
        }
        return path;
    }

    public static String join(String parentPath, String child) {
        // Without a parent value the child comes back unchanged, with no separator fixing.
        if (!LangUtils.hasValue(parentPath)) {
            return child;
        }
        // The File constructor used here checks the filesystem for directory status, but
        // getSafePath drops any trailing slash anyway.
        return new Path(new File(parentPath, child)).getSafePath();
    }

    public Path getParent() {
        String parentPath = getParentPath();
        // A parent is always built as a directory.
        return parentPath != null ? new Path(parentPath, true) : null;
    }

    public String getParentPath() {
        return getParentPath(this.path);
    }

    /**
     * Get fileId for the current path.
     */
    @Deprecated
    public FileId getFileId() {
        // Both branches hash the safe path, so "/a/" and "/a" share an id. The plan-scoped form is
        // used only when planUid is set.
        String safePath = getSafePath();
        if (planUid != null) {
            return FileId.getFileId(planUid, safePath);
        } else {
            return FileId.getFileId(safePath);
        }
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Set selection state; deselecting also turns watch off.
     *
     *  @return this object
     */
    public Path setSelected(boolean select) {
        // Selecting leaves the watch type as it was. Only deselecting clears it.
        selected = select;
        if (!selected) {
            setWatch(false);
        }
        return this;
    }

    /**
     *  Is watch selected?
     */
    public boolean isWatch() {
        return TYPE_WATCH.equals(type);
    }

    /**
     *  Set watch selection
     */
    public Path setWatch(boolean set) {
        type = (set ? TYPE_WATCH : TYPE_NOWATCH);
        return this;
    }

    /**
     *  Reset to the default watch type
     */
    public void setWatchToDefault() {
        type = TYPE_DEFAULT;
    }

    /**
     * Are we undetermined?
     */
    public boolean isUndetermined() {
        return undetermined;
    }

    public Path setUndetermined(boolean undetermined) {
        this.undetermined = undetermined;
        return this;
    }

    @Deprecated
    public PlanUid getPlanUid() {
        return planUid;
    }

    @Deprecated
    public void setPlanUid(PlanUid planUid) {
        this.planUid = planUid;
    }

    public boolean contains(Path childPath) {
        return contains(childPath.getComparePath());
    }

    boolean contains(String childPath) {
        return contains(childPath, false);
    }

    boolean contains(String childPath, boolean isCaseSensitiveComparison) {
        boolean contains = false;

        // A child under /Volumes/ is never inside a parent outside it, so "/" does not contain
        // "/Volumes/x".
        if (childPath.startsWith("/Volumes/") && !path.startsWith("/Volumes/")) {
            log.trace("Returning false for child under {}, child={} is not considered to be under parent={}", "/Volumes/", childPath, path);
        } else if (path.length() <= childPath.length()) {
            contains = (isCaseSensitiveComparison ? childPath.startsWith(path) : StringUtils.startsWithIgnoreCase(childPath, path));
            if (contains) {

                if (isDirectory()) {
                    // the parent is a directory
                    return true;
                } else if (path.length() == childPath.length()) {
                    // paths match
                    return true;
                } else if (childPath.indexOf("/..namedfork/rsrc") == path.length()) {
                    log.trace("Identified resource fork child={} of parent={}", childPath, path);
                    return true;
                } else if (childPath.charAt(path.length()) == ':') {
                    // Alternate data stream ex. C:\Test\MyFile.txt:stream (Windows Only)
                    log.trace("Identified alternate data stream child={} of parent={}", childPath, path);
                    return true;
                } else if (undetermined && childPath.startsWith(path + "/")) {
                    // Unknown whether this is a file or directory and the childPath has a slash
                    log.trace("Identified child={} of UNDETERMINED parent={}", childPath, path);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paths compare case-insensitively by default.
     */
    public boolean isCaseSensitive() {
        // Overriding this changes compareTo, equals and hashCode through PathComparator.
        return false;
    }

    @Override
    public final int compareTo(@NotNull Path o) {
        // Ordering and equality look only at path text and selected. Type and undetermined are
        // ignored.
        return PathComparator.compare(this, o);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Path)) {
            return false;
        }
        return PathComparator.compareEquality(this, (Path)object);
    }

    @Override
    public final int hashCode() {
        return PathComparator.getHashCode(this);
    }

    /**
     * Build a string for checksumming
     */
    public String getChecksumString() {
        // For example, a selected, watched, undetermined "/a/" gives "+/a/;w, und".
        return (selected ? "+" : "-") + path + ";" + type + (undetermined ? ", und" : "");
    }

    @Override
    public String toString() {
        return (selected ? "+" : "-") + path + ";" + type + (undetermined ? ", und" : "");
    }
}
