/*
 * Decides whether a path is selected by combining a PathSet with three exclude pattern lists:
 * user, system and host system. getSelectedCode checks system excludes, then user excludes, and
 * only then asks the PathSet. Host excludes affect only isExcluded when hosted, isExcludedForHost
 * and analyze. getChecksum folds all four parts into one MD5 through a single lazily created
 * digest that is shared by all callers.
 */
package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

public class PathSelectionRules implements Serializable, Cloneable {
    
    private static final long serialVersionUID = 8184049932442599159L;
    
    private static final Logger log = LoggerFactory.getLogger(PathSelectionRules.class);

    /**
     * Result of a selection check: EXCLUDED comes from an exclude match and takes precedence over
     * the PathSet's answer.
     */
    public enum SelectedCode {
        SELECTED, NOT_SELECTED, EXCLUDED
    };
    
    /**
     * Created on first getChecksum call and reused afterwards; since the digest is reset, updated
     * and read in sequence, callers must hold this object's lock.
     */
    @GuardedBy("digestInitializer")
    private final transient LazyInitializer<MD5Digest> digestInitializer = new LazyInitializer<MD5Digest>() {
        @Override
        protected MD5Digest initialize() {
            return new MD5Digest();
        }
    };
    
    /**
     * The constructor stores these references as passed, while the exclude getters hand out
     * serialized clones so callers cannot change the lists held here.
     */
    private final PathSet pathSet;
    private final PatternList userExcludes;
    private final PatternList systemExcludes;
    private final PatternList hostSystemExcludes;
    
    public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes, PatternList hostSystemExcludes) {
        this.pathSet = pathSet;
        this.userExcludes = userExcludes;
        this.systemExcludes = systemExcludes;
        this.hostSystemExcludes = hostSystemExcludes;
    }

    /**
     * Consults only the PathSet; exclude patterns are ignored here.
     */
    public boolean isWithinPathSet(Path path) {
        return pathSet.isSelected(path);
    }

    /**
     *
     * @param path
     * @return true, if path matches user or system excludes, or host excludes when hosted; false, otherwise.
     */
    public boolean isExcluded(Path path, boolean hosted) {
        // The compare path keeps a trailing slash for directories, so patterns are matched against
        // text such as "/data/".
        String comparePath = path.getComparePath();
        if(systemExcludes.match(comparePath)) { return true; }
        if(userExcludes.match(comparePath)) { return true; }
        // Host excludes count only when hosted is true; system and user excludes apply either way.
        if(hosted) {
            return hostSystemExcludes.match(comparePath);
        }
        return false;
    }

    /**
     * True whenever any host pattern exists, whatever the path.
     */
    public boolean isExcludedForHost() {
        return hostSystemExcludes.size() > 0;
    }
    
    public boolean isExcludedForUser(Path path) {
        String comparePath = path.getComparePath();
        return userExcludes.match(comparePath);
    }
    
    /**
     *
     * @param path
     * @return true, if path matches system excludes; false, otherwise.
     */
    public boolean isExcludedForSystem(Path path) {
        String comparePath = path.getComparePath();
        return systemExcludes.match(comparePath);
    }

    public boolean isExcludedForHost(Path path) {
        String comparePath = path.getComparePath();
        return hostSystemExcludes.match(comparePath);
    }

    public boolean isSelected(File file) {
        return SelectedCode.SELECTED == getSelectedCode(file);
    }
    
    public boolean isSelected(Path path) {
        return SelectedCode.SELECTED == getSelectedCode(path);
    }
    
    public boolean isSelectedOrParent(Path path) {
        SelectedCode selectedCode = getSelectedCodeCheckParents(path);
        return selectedCode == SelectedCode.SELECTED;
    }

    /**
     * A path that is a parent of a selected item is reported SELECTED even if it is NOT_SELECTED
     * or EXCLUDED itself, so an excluded folder that holds a selected file still counts as
     * SELECTED.
     */
    public SelectedCode getSelectedCodeCheckParents(Path path) {
        SelectedCode selectedCode = getSelectedCode(path);
        if (selectedCode == SelectedCode.SELECTED || pathSet.isParentOfSelectedItem(path)) {
            return SelectedCode.SELECTED;
        } else {
            return selectedCode;
        }
    }
    
    /**
     * The File-based Path constructor takes the directory flag from FileUtility.isDirectory, so
     * whether the compare path ends with a slash depends on that call.
     */
    public SelectedCode getSelectedCode(File file) {
        return getSelectedCode(new Path(file));
    }
    
    /**
     * Host excludes are not consulted, so a path matching only a host pattern can still be
     * SELECTED.
     */
    public SelectedCode getSelectedCode(Path path) {
        if (systemExcludes.match(path.getComparePath())) {
            return SelectedCode.EXCLUDED;
        }

        if (userExcludes.match(path.getComparePath())) {
            return SelectedCode.EXCLUDED;
        }

        boolean selected = pathSet.isSelected(path);
        return (selected ? SelectedCode.SELECTED : SelectedCode.NOT_SELECTED);
    }

    /**
     * Builds a multi-line diagnostic report with one indented, newline-terminated section each for
     * selection, ancestry, system, host system and user excludes, in that order.
     */
    public String analyze(Path path) {
        StringBuilder result = new StringBuilder();
        
        String selectedResult = pathSet.analyzeSelection(path);
        result.append("  Selection: ");
        result.append(selectedResult);
        result.append("\n");

        String ancestryResult = pathSet.analyzeAncestry(path);
        result.append("  Ancestry: ");
        result.append(ancestryResult);
        result.append("\n");

        String systemExcludesString = systemExcludes.analyzeMatch(path.getComparePath());
        result.append("  System Excludes: ");
        result.append(systemExcludesString);
        result.append("\n");
        
        String hostSystemExcludesString = hostSystemExcludes.analyzeMatch(path.getComparePath());
        result.append("  HostSystem Excludes: ");
        result.append(hostSystemExcludesString);
        result.append("\n");
        
        String userExcludesString = userExcludes.analyzeMatch(path.getComparePath());
        result.append("  User Excludes: ");
        result.append(userExcludesString);
        result.append("\n");
        
        return result.toString();
    }
    
    public Collection<Path> getAllPaths() {
        return pathSet.getAllPaths();
    }
    
    public Collection<Path> getTopLevelSelectedPaths() {
        return pathSet.getTopLevelSelectedPaths();
    }
    
    public Collection<Path> getAllSelectedPaths() {
        return pathSet.getAllSelectedPaths();
    }
    
    public boolean isEmpty() {
        return pathSet.isEmpty();
    }
    
    /**
     * The merged list is an OsPatternList if either source list is one; host excludes are left
     * out.
     */
    public IPatternList getAllExcludes() {
        PatternList p;
        if (userExcludes instanceof OsPatternList || systemExcludes instanceof OsPatternList) {
            p = new OsPatternList();
        } else {
            p = new PatternList();
        }
        p.addPatterns(userExcludes);
        p.addPatterns(systemExcludes);
        return SerializationUtils.clone(p);
    }

    public IPatternList getUserExcludes() {
        return SerializationUtils.clone(userExcludes);
    }
    
    public IPatternList getSystemExcludes() {
        return SerializationUtils.clone(systemExcludes);
    }

    public IPatternList getHostSystemExcludes() {
        return SerializationUtils.clone(hostSystemExcludes);
    }

    /**
     * Synchronizing on the initializer serializes all use of the shared digest. The reset clears
     * input left by an earlier call. The update order fixes the result, so reordering the four
     * parts changes every checksum. If lazy creation fails, a warning is logged and an MD5Value
     * built from MD5Value.NULL is returned.
     */
    public MD5Value getChecksum() {
        synchronized(digestInitializer) {
            try {
                MD5Digest digest = digestInitializer.get();
                digest.reset();
                digest.update(pathSet.getChecksum());
                digest.update(userExcludes.getChecksum());
                digest.update(systemExcludes.getChecksum());
                digest.update(hostSystemExcludes.getChecksum());
                return digest.digest();
            } catch (ConcurrentException e) {
                log.warn("Error creating MD5Digest={}", e);
                return new MD5Value(MD5Value.NULL);
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("PathSelectionRules[");
        buffer.append("pathSet = ").append(pathSet);
        buffer.append(", userExcludes = ").append(userExcludes);
        // System and host exclude lists appear only when trace logging is enabled.
        if (log.isTraceEnabled()) {
            buffer.append(", systemExcludes = ").append(systemExcludes);
            buffer.append(", hostSystemExcludes = ").append(hostSystemExcludes);
        }
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public Object clone() {
        // Any Throwable from Serializer.copy is rethrown wrapped in a RuntimeException.
        try {
            return Serializer.copy(this);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PathSelectionRules.", e);
        }
    }

    /**
     * Default deserialization leaves the transient final digestInitializer null, because field
     * initializers do not run. Building a new instance through the constructor recreates it, so
     * getChecksum works on deserialized copies.
     */
    private Object readResolve() {
        return new PathSelectionRules(pathSet, userExcludes, systemExcludes, hostSystemExcludes);
    }

}
