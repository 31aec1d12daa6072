package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileNotFoundException;

public class FileCopierUtil {
    private static final Logger log = LoggerFactory.getLogger(FileCopierUtil.class);

    public FileCopierUtil() {
        super();
    }

    /**
     * Checks run in order: source, then destination, then temp dir. Each failure throws, most
     * after setting a task error, so later checks are skipped.
     */
    public void validate(CopyJob.CopyTask task, CopyJob job) throws Exception {
        log.debug("  Validating " + task + "; copyJobId=" + job.getId());
        File srcFile = getSrcFile(task);
        File tmpDir = getTmpDir(task, job);
        File dstDir = new File(task.getDestination());
        if (!srcFile.exists() || !srcFile.canRead()) {
            task.setError(CopyJob.Error.FILE_NOT_FOUND);
            throw new FileNotFoundException("Unable to copy, could not find source at " + task.getSource());
        } else if (!dstDir.exists()) {
            // Existence is rechecked after the call instead of relying on it.
            FileUtility.mkdirs(dstDir);
            if (!dstDir.exists()) {
                task.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
                throw new Exception("Unable to copy, destination unavailable. " + task.getDestination());
            } else if (log.isTraceEnabled()) {
                log.trace("    Created destination dir at " + dstDir + "; copyJobId=" + job.getId());
            }
        }
        // Runs even when the destination already existed, so an existing plain file there is
        // rejected.
        if (!FileUtility.isDirectory(dstDir)) {
            task.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
            throw new Exception("Unable to copy, destination must be a directory. " + task.getDestination());
        } else if (!dstDir.canWrite()) {
            task.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
            throw new Exception("Unable to copy, could not write to destination. " + task.getDestination());
        } else if (!tmpDir.exists()) {
            FileUtility.mkdir(tmpDir);
            if (!tmpDir.exists()) {
                throw new Exception("Unable to copy, failed to create temp copy dir. " + tmpDir);
            } else if (log.isTraceEnabled()) {
                log.trace("    Create temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
            }
        }
    }

    public File getSrcFile(CopyJob.CopyTask task) {
        return new File(task.getSource());
    }

    /**
     * Per-job temp dir inside the destination, named TEMP_DIR_PREFIX, "_" and the job id, so jobs
     * do not share it.
     */
    public File getTmpDir(CopyJob.CopyTask task, CopyJob job) {
        return new File(task.getDestination(), FileCopier.TEMP_DIR_PREFIX + "_" + job.getId());
    }

    public File getTmpFile(CopyJob.CopyTask task, CopyJob job, File srcFile) {
        return new File(getTmpDir(task, job), srcFile.getName());
    }

    public File getDstFile(CopyJob.CopyTask task, File srcFile) {
        return new File(task.getDestination(), srcFile.getName());
    }

    // get file, directory contents and update bytes/files processed
    public void updateJobStats(CopyJob job, File file, boolean verify, boolean skipped, FileCopier copier)
        throws FileCopier.StoppedException {
        FileCopier.FileCounter counter = new FileCopier.FileCounter();
        calculateFile(file, counter, job, verify, copier);
        job.incrementCompletedNumBytes(counter.bytes);
        job.incrementCompletedNumFiles(counter.files, false, skipped);
    }

    public void calculateFile(File file, FileCopier.FileCounter counter, CopyJob job, boolean verify, FileCopier copier)
        throws FileCopier.StoppedException {
        // Throttled once per visited entry, directories included.
        copier.throttle();
        // listFiles returns null for non-directories and on I/O errors, and such entries count as
        // one file of their length. An empty directory adds nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                calculateFile(child, counter, job, verify, copier);
                // Cancellation is polled after each child only while verifying.
                if (verify) // natural stopping point
                {
                    copier.jobCancelled(job);
                }
            }
        } else {
            counter.bytes += file.length();
            counter.files++;
        }
    }

    /**
     * Returns a unique filename (ignoring locking) by injecting the current date into
     * the filename and checking existence. If that is a non-unique name, a unique id is appended.
     * @param file
     * @return The next filename to rename a given file to
     */
    public File getNextName(File file) {
        // Inject the current date into a file name (will keep any extensions)
        String currentDate = Time.getCurrentTimeString("_yyyyMMdd");
        File nextFile = new File(FileUtility.inject(file.getPath(), currentDate));
        if (nextFile.exists()) {
            // If name exists, try injecting the date with hours and minutes
            currentDate = Time.getCurrentTimeString("_yyyyMMdd_HHmm");
            // Injects into the already dated name, so this candidate carries both stamps.
            nextFile = new File(FileUtility.inject(nextFile.getPath(), currentDate));
            if (nextFile.exists()) {
                // If this fails again, inject a more specific date and try one last time
                currentDate = Time.getCurrentTimeString("_yyyyMMdd_HHmmssSSS");
                // From here on the original path is used again.
                nextFile = new File(FileUtility.inject(file.getPath(), currentDate));
                if (nextFile.exists()) {
                    // It is extremely statistically unlikely but possible we'd fail again
                    // if the file name was extremely long and some ridiculous amount of
                    // files with that path exists
                    currentDate = "_" + UniqueId.generateId();
                    // Last fallback; this name is returned without an existence check.
                    nextFile = new File(FileUtility.inject(file.getPath(), currentDate));
                }
            }
        }
        return nextFile;
    }
}
