package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.stream.Collectors;

public class PathV3Util {

    /**
     * Produces a collection of {@link PathV3} from a collection of {@link Path}; <tt>orig</tt> can not be null.
     */
    public static Collection<PathV3> clonePathToPathV3(Collection<Path> orig) {
        Preconditions.checkNotNull(orig);
        // Each copy keeps its source's plan uid but evaluates case sensitivity on the local file
        // system.
        return orig.stream().map(path -> new PathV3(path)).collect(Collectors.toList());
    }

    /**
     * Produces a collection of {@link PathV3} from a collection of {@link Path}, and assign the planUid; <tt>orig</tt> can not be null.
     */
    public static Collection<PathV3> clonePathToPathV3(Collection<Path> orig, PlanUid planUid) {
        Preconditions.checkNotNull(orig);
        // The given plan uid replaces each source's own.
        return orig.stream().map(path -> new PathV3(path, planUid)).collect(Collectors.toList());
    }

    /**
     * Produces a collection of {@link Path} from a collection of {@link PathV3}; <tt>orig</tt> can not be null.
     */
    public static Collection<Path> clonePathV3ToPath(Collection<PathV3> orig) {
        Preconditions.checkNotNull(orig);
        // Built from the compare path. Case sensitivity, plan uid, undetermined flag and type are
        // dropped.
        return orig.stream().map(path -> new Path(path.getComparePath(), path.isDirectory(), path.isSelected()))
            .collect(Collectors.toList());
    }
}
