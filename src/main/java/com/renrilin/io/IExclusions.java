package com.renrilin.io;

import java.io.File;

/**
 * Has a single method, so implementations can be given as lambdas.
 */
public interface IExclusions {
    // return true if the given file should be excluded
    boolean isExcluded(File file);
}
