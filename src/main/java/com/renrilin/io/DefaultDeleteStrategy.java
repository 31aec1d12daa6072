/*
 * Deletes by handing the file to FileUtility.deleteAll and returning its result.
 */
package com.renrilin.io;

import java.io.File;

public class DefaultDeleteStrategy implements DeleteStrategy {

    @Override
    public boolean delete(final File f) {
        return FileUtility.deleteAll(f);
    }

}
