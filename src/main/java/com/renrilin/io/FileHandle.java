package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

@Deprecated
public class FileHandle {
    private static final Logger log = LoggerFactory.getLogger(FileHandle.class);

    // Sometimes the OS has a file locked when we think it should be unlocked.
    // To track down issues create file handle test cases for all read and write operations
    // and run the test in a loop on the respective directories. For 30(or so) minutes (or
    // longer) until you get the error.
    // This can happen if the code doesn't close or release its file references properly

    private final File file;
    /**
     * Both fields stay null for a directory or after a failed open, and getFileChannel then
     * returns null.
     */
    private RandomAccessFile randomAccessFile;
    private FileChannel fileChannel;

    /**
     * Return an opened FileHandle; the flag selects both retry and write mode.
     */
    public static FileHandle getFileHandle(File f, boolean retry) throws FileNotFoundException, IOException {
        FileHandle fileHandle = new FileHandle(f);
        fileHandle.open(retry);
        return fileHandle;
    }

    public FileHandle(File f) {
        this.file = f;
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public void open(boolean retry) throws FileNotFoundException, IOException {
        open(retry, retry);
    }

    /**
     * Only FileNotFoundException leads to a retry; other IOExceptions propagate at once.
     */
    public void open(boolean retry, boolean write) throws FileNotFoundException, IOException {
        boolean failed = false;

        try {
            // directories get no handle; nothing is opened for them
            if (file.isDirectory()) {
                log.debug("Can't open a handle to a directory. {}", file);
                return;
            }
            // if mode is "rw" it'll create and empty file if one doesn't exist.
            // if we're in read-only mode, a file not found is an exception
            if (!write && !file.exists()) {
                throw new FileNotFoundException("File must exist for read-only mode. - file=" + file);
            }
            // rw creates a missing file, while r needs it to exist, which is checked above for a
            // clearer message.
            randomAccessFile = new RandomAccessFile(file, (write) ? "rw" : "r");
            fileChannel = randomAccessFile.getChannel();
        } catch (FileNotFoundException e) {
            failed = true;
            // Releases anything opened before the failure so the retry starts from nothing.
            close();
            if (retry) {
                log.info("FileNotFound on first FileChannel open, attempting retry. file={}", file);
            } else {
                throw e;
            }
        } finally {
            // a single retry, without further retries
            if (failed && retry) {
                // Passing false makes a second failure throw, so there is exactly one retry.
                open(!retry, write);
            }
        }
    }

    /**
     * Closes our randomAccessFile. This also closes the fileChannel associated with it.
     *
     * It should be defensive and safely handle being called multiple times.
     */
    public void close() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                log.warn("Problem closing random access file. file={}", file, e);
            }
        }

        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException e) {
                log.warn("Problem closing channel. file={}", file, e);
            }
            // Cleared so getFileChannel returns null after close.
            fileChannel = null;
        }
    }

    /**
     * returns the fileChannel to use for reading/writing
     */
    public FileChannel getFileChannel() {
        return fileChannel;
    }

    /**
     * Tolerates null, so it can be called from finally blocks.
     */
    public static void close(FileHandle fileHandle) {
        if (fileHandle != null) {
            fileHandle.close();
        }
    }
}
