/*
 * Matches by a plain, case-sensitive substring search, after the base class has checked the
 * operating system.
 */
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Optional;

/**
 * Excludes the paths that contain the value anywhere.
 */
public class ContainsExclusion extends AExclusion {

    public ContainsExclusion(String pathPart, Optional<Os> osRestriction) {
        super(pathPart, osRestriction);
    }

    @Override
    protected boolean matches(String path) {
        // Example: value "tmp" matches "/a/tmp/b" and "/a/attmp", but not "/a/TMP".
        return path.contains(getValue());
    }
}
