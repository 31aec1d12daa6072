package com.renrilin.io.path;

import com.renrilin.io.FileSystemData;
import com.renrilin.io.IFileSystemData;
import com.renrilin.keys.PlanUid;

import java.io.File;

/**
 * Path that knows whether it is case sensitive or not.
 */
public class PathV3 extends Path {
    /**
     * Changing this breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = -5263771059044437985L;

    private boolean isCaseSensitive;

    /**
     * @param safePath *Safe* version of the full path; containing all platform's requested valid characters.
     * @param fileSystemData Decides whether the new path is case sensitive.
     */
    public PathV3(final String safePath, PlanUid planUid, final IFileSystemData fileSystemData, final boolean directory,
            final boolean selected) {
        super(safePath, directory, selected);
        // Uses the path field set by the superclass constructor, not the argument as passed.
        isCaseSensitive = fileSystemData.isCaseSensitive(path);
        this.planUid = planUid;
    }

    public PathV3(final String safePath, PlanUid planUid, final boolean directory,
            final boolean selected) {
        super(safePath, directory, selected);
        isCaseSensitive = new FileSystemData().isCaseSensitive(path);
        this.planUid = planUid;
    }

    /**
     * Clones 'cloneMe' using local case-sensitivity and the given planUid.
     * 
     * @param planUid
     */
    public PathV3(final Path cloneMe, PlanUid planUid) {
        // Only safe path, directory and selected flags are copied. Undetermined, type and the
        // source's plan uid are not; the rebase constructor keeps them.
        super(cloneMe.getSafePath(), cloneMe.isDirectory(), cloneMe.isSelected());
        isCaseSensitive = new FileSystemData().isCaseSensitive(path);
        this.planUid = planUid;
    }

    /**
     * Clones 'cloneMe' using local case-sensitivity.
     */
    public PathV3(final Path cloneMe) {
        super(cloneMe.getSafePath(), cloneMe.isDirectory(), cloneMe.isSelected());
        isCaseSensitive = new FileSystemData().isCaseSensitive(path);
        // The plan uid is copied, but case sensitivity is evaluated locally rather than taken from
        // 'cloneMe'.
        this.planUid = cloneMe.planUid;
    }

    /**
     * @deprecated because it does not know if 'file' is a directory. Use
     *             {@linkplain #PathV3(java.io.File, boolean)} whenever possible.
     */
    @Deprecated
    public PathV3(File file) {
        super(file);
        this.isCaseSensitive = new FileSystemData().isCaseSensitive(path);
    }

    public PathV3(File file, boolean isDirectory) {
        super(file, isDirectory);
        this.isCaseSensitive = new FileSystemData().isCaseSensitive(path);
    }

    public PathV3(String path, boolean directory) {
        super(path, directory);
        this.isCaseSensitive = new FileSystemData().isCaseSensitive(this.path);
    }

    /**
     * Used to rebase/normalize path - clones everything but the path from 'cloneMe'.
     * 
     * @param updatedSafePath Will be set as this path's safe path.
     * @param evaluateLocalCaseSensitivity If true, case sensitivity is determined on the local system; otherwise it is
     *            taken from 'cloneMe'.
     */
    public PathV3(final Path cloneMe, String updatedSafePath, boolean evaluateLocalCaseSensitivity) {
        super(updatedSafePath, cloneMe.isDirectory(), cloneMe.isSelected());
        // Copies everything the plain clone constructors drop.
        this.undetermined = cloneMe.undetermined;
        this.planUid = cloneMe.planUid;
        this.type = cloneMe.type;
        if (evaluateLocalCaseSensitivity) {
            isCaseSensitive = new FileSystemData().isCaseSensitive(path);
        } else {
            isCaseSensitive = cloneMe.isCaseSensitive();
        }
    }

    @Override
    public boolean contains(final Path child) {
        // compare case-sensitively only if both paths are case sensitive;
        // a child that is not a PathV3 is compared case-insensitively

        boolean isCaseSensitiveComparison;
        if (!(child instanceof PathV3)) {
            isCaseSensitiveComparison = false;
        } else {
            PathV3 anotherV3 = (PathV3) child;
            isCaseSensitiveComparison = isCaseSensitive && anotherV3.isCaseSensitive;
        }
        return contains(child.path, isCaseSensitiveComparison);
    }

    /**
     * Case sensitivity will be determined based on ability of 'this' path, so if its case insensitive any other case
     * insensitive paths will result in positive results.
     */
    @Override
    boolean contains(final String childPath) {
        return contains(childPath, isCaseSensitive);
    }

    public PlanUid getPlanUid() {
        return super.getPlanUid();
    }

    public Path getParent() {
        String parentPath = getParentPath();
        // The parent is always a directory with local case sensitivity. Selection, plan uid and
        // type are not carried over. Null when getParentPath() has no parent.
        return parentPath != null ? new PathV3(parentPath, true) : null;
    }

    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }
    
    /**
     * Re-evaluates case sensitivity from the local file system.
     */
    @Deprecated
    public void determineCaseSensitivityFromFileSystem() {
        isCaseSensitive = new FileSystemData().isCaseSensitive(path);
    }

    /**
     * Should be used only if the specific purpose is to override the what the file system says.
     */
    @Deprecated
    public void setCaseSensitivity(boolean isCaseSensitive) {
        this.isCaseSensitive = isCaseSensitive;
    }

    /**
     * Delegates to the Path implementation.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Format example: "V3[uid,cs]+/home/a/;type, und". The uid part is omitted when null, and
        // ", und" appears only when undetermined.
        sb.append("V3");
        sb.append("[");
        if (getPlanUid() != null) {
            sb.append(getPlanUid());
            sb.append(",");
        }
        sb.append(isCaseSensitive ? "cs" : "ci");
        sb.append("]");
        sb.append(selected ? "+" : "-");
        sb.append(path);
        sb.append(";");
        sb.append(type);
        sb.append(undetermined ? ", und" : "");
        return sb.toString();
    }
}
