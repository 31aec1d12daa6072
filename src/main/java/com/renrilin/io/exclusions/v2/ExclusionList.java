package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of exclusion rules: a path is excluded on an operating system when any rule for that system, or for all
 * systems, matches it.
 */
public class ExclusionList {

    private final Set<AExclusion> exclusions;

    public ExclusionList(Set<AExclusion> exclusions) {
        // The rules are copied into a sorted set, so duplicates collapse and later changes to the
        // given set have no effect. A null rule throws here.
        this.exclusions = Collections.unmodifiableSet(new TreeSet<>(exclusions));
    }

    public boolean isExcluded(String path, Os os) {
        // A null path is never excluded, and an empty list excludes nothing.
        if (path == null) {
            return false;
        }
        for (AExclusion exclusion : exclusions) {
            if (exclusion.isExcluded(path, os)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ExclusionList && exclusions.equals(((ExclusionList) obj).exclusions);
    }

    @Override
    public int hashCode() {
        return exclusions.hashCode();
    }

    @Override
    public String toString() {
        return "ExclusionList" + exclusions;
    }
}
