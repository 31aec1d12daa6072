package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * A file path with additional filtering information that's suitable for browsing on a remote server (targeted at GUI
 * browsing).
 * 
 * The "hidden" attribute is also kept on this object.
 */
public class RemotePath extends Path {

    private static final long serialVersionUID = 1349633091292915450L;

    /** tells if the path has been marked as existing */
    private boolean exists = false;

    /** tells if {@link File} is an alias */
    private final boolean alias;

    /**
     * Tells what {@link Os} the path is from
     */
    private final Os os;

    private boolean hidden;

    private PathSelectionRules.SelectedCode selectionCode;

    private boolean excludedForHost;
    private boolean excludedForUser = false;
    private boolean excludedForSystem = false;

    private Long size;

    private Long modTime;

    public RemotePath(File file) {
        super(file);
        // Follows FileStat.isSymlink, so it is always false on Windows.
        this.alias = FileStat.isSymlink(file);
        this.os = SystemProperties.getOs();

        // Directories keep a null size. For a missing file, File.length and lastModified both
        // return 0.
        this.size = isDirectory() ? null : file.length();
        this.modTime = file.lastModified();
    }

    public RemotePath(String safePath, boolean dir) {
        super(safePath, dir);
        // Paths built from a string are never marked as aliases.
        this.alias = false;
        this.os = SystemProperties.getOs();

        File file = new File(safePath);
        // When the file is absent, size and modTime stay null rather than 0; an existing directory
        // also keeps a null size.
        if (file.exists()) {
            this.size = isDirectory() ? null : file.length();
            this.modTime = file.lastModified();
        }
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isAlias() {
        return alias;
    }

    public Os getOs() {
        return os;
    }

    public boolean exists() {
        return exists;
    }

    public boolean isVolume() {
        // all roots' are volumes
        if (getParentPath() == null) {
            return true;
        }

        if (!isDirectory()) {
            return false;
        }

        // determines if the path is a volume, within reason
        return FileUtility.isSafePathAVolume(getComparePath());
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    // keeps the selection code in step with the selection; other codes are left as they are on deselect
    @Override
    public Path setSelected(boolean selected) {

        if (selected) {
            this.selectionCode = PathSelectionRules.SelectedCode.SELECTED;
        } else if (selectionCode != null && selectionCode.equals(PathSelectionRules.SelectedCode.SELECTED)) {
            this.selectionCode = PathSelectionRules.SelectedCode.NOT_SELECTED;
        }

        return super.setSelected(selected);
    }

    public void setSelectionCode(PathSelectionRules.SelectedCode selectionCode) {

        // Must be non-null, since equals is called on it. It is assigned before setSelected, so a
        // non-SELECTED code such as an exclusion survives the deselect below.
        this.selectionCode = selectionCode;

        boolean selected = this.selectionCode.equals(PathSelectionRules.SelectedCode.SELECTED);
        setSelected(selected);
    }

    public PathSelectionRules.SelectedCode getSelectionCode() {
        return selectionCode;
    }

    public boolean isSelectionCode(PathSelectionRules.SelectedCode excludedHidden) {
        // Null-safe: returns false while no code has been set.
        return selectionCode != null && selectionCode.equals(excludedHidden);
    }

    public void setExcludedForUser(boolean excluded) {
        this.excludedForUser = excluded;
    }

    public boolean isExcludedForUser() {
        return excludedForUser;
    }

    public void setExcludedForSystem(boolean excluded) {
        this.excludedForSystem = excluded;
    }

    public boolean isExcludedForSystem() {
        return excludedForSystem;
    }

    public boolean isExcludedForHost() {
        return excludedForHost;
    }

    public void setExcludedForHost(boolean hostSystemExcludes) {
        this.excludedForHost = hostSystemExcludes;
    }

    public Long getSize() {
        return size;
    }

    public Long getModTime() {
        return modTime;
    }

    @Override
    public String toString() {
        // Size and modTime are not included.
        return super.toString() + ",exists=" + exists + ",alias=" + alias + ",os=" + os + ",hidden=" + hidden
            + ",selectionCode=" + selectionCode + ",excludedForHost=" + excludedForHost + ",excludedForUser="
            + excludedForUser + ",excludedForSystem=" + excludedForSystem;
    }
}
