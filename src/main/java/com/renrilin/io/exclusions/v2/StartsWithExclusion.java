/*
 * Matches by a plain, case-sensitive prefix test, after the base class has checked the operating
 * system.
 */
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Optional;

/**
 * Excludes the paths that begin with the value.
 */
public class StartsWithExclusion extends AExclusion {

    public StartsWithExclusion(String pathStart, Optional<Os> osRestriction) {
        super(pathStart, osRestriction);
    }

    @Override
    protected boolean matches(String path) {
        // Example: value "/tmp" matches "/tmp/x" and also "/tmpfiles", since no separator is
        // required.
        return path.startsWith(getValue());
    }
}
