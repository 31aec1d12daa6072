package com.renrilin.io;

import java.io.File;

/**
 * potentially used for deleting source files
 * 
 *  delete() should return true if the file is successfully deleted.
 *  
 */

public interface DeleteStrategy {
    /**
     * Must return true only when the file was actually deleted.
     */
    public boolean delete(File f);
}
