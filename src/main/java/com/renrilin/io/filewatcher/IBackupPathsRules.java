package com.renrilin.io.filewatcher;

import com.renrilin.io.path.Path;

import java.io.File;
import java.util.Set;

/**
 * Interface to check paths against the rules.
 */
public interface IBackupPathsRules {
    /**
     * Check if a given file is currently selected.
     * 
     * @param file file to check.
     * @return true if file is selected
     */
    public boolean isSelected(File file);

    /**
     * Get a Set containing all of the selected paths.
     * 
     *@return a Set containing all of the selected paths
     * 
     */
    public Set<Path> getSelectedPaths();
}
