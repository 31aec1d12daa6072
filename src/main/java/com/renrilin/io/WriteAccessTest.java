/*
 * Checks that a directory is writable by creating a uniquely named subfolder in it, creating a
 * file inside, writing one byte and deleting both again. The constructor only fixes the root and
 * the names; performTest does all file system work and first removes anything left from an earlier
 * run.
 */
package com.renrilin.io;

import com.renrilin.utils.UniqueId;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteAccessTest {
    private static final String DEFAULT_FOLDER_NAME_PREFIX = ".testWriteFolder";
    private static final String DEFAULT_FILE_NAME_PREFIX = ".testWriteFile";
    private static final byte[] FILE_CONTENTS = "c".getBytes();

    private final String rootPath;
    private final String parentFolderName;
    private final String filename;

    public WriteAccessTest(String rootPath) {
        this.rootPath = rootPath;
        // Folder and file share one generated suffix, so names differ between instances but stay
        // the same across calls on one instance.
        long suffix = UniqueId.generateId();
        this.parentFolderName = DEFAULT_FOLDER_NAME_PREFIX + suffix;
        this.filename = DEFAULT_FILE_NAME_PREFIX + suffix;
    }

    public void performTest() throws IOException {
        Preconditions.checkNotNull(rootPath);

        String absoluteDirectoryPath = rootPath + "/" + parentFolderName;
        String absoluteFilePath = absoluteDirectoryPath + "/" + filename;

        File newDirectory = new File(absoluteDirectoryPath);
        File newFile = new File(absoluteFilePath);

        // Remove the directory/file if they already exist...
        cleanup(newDirectory, newFile);

        try {
            // mkdir creates only the last path element, so rootPath itself must already exist; a
            // false result becomes an IOException.
            if (!newDirectory.mkdir()) { // create the directory, or throw an exception if not
                throw new IOException("Failed to create a directory. mkdir returned false. absoluteDirectoryPath=" +
                                      absoluteDirectoryPath);
            }
            if (!newFile.createNewFile()) { // create the file, or throw an exception if not
                throw new IOException("Failed to touch a new file. createNewFile returned false. absoluteFilePath=" +
                                      absoluteFilePath);
            }
            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                fos.write(FILE_CONTENTS);
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // Runs on success and failure alike, so every run tries to remove what it created.
            cleanup(newDirectory, newFile);
        }
    }

    /**
     * Deletes the file before the folder because File.delete fails on a non-empty directory;
     * delete results and any thrown error are ignored.
     */
    private void cleanup(File parentDirectory, File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
            // Swallow.
        }
        try {
            if (parentDirectory.exists()) {
                parentDirectory.delete();
            }
        } catch (Throwable e) {
            // Swallow.
        }
    }
}
