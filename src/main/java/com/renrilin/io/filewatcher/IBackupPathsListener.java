package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * Interface for a listener that collects selected paths.
 */
public interface IBackupPathsListener {
    /**
     * @return true if the listener knows about any backup paths.
     */
    public boolean hasBackupPaths();
    
    /**
     * Adds a file selected for backup.
     * 
     * @param f file to add
     */
    public void addBackupFile(File f) throws Exception;
    
    /**
     * Adds a directory selected for backup.
     * 
     * @param directory directory to add
     * @throws Exception
     */
    public void addBackupDirectory(File directory) throws Exception;

    
}
