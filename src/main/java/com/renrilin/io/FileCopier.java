package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.exception.InvalidParamException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The FileCopier copies files/directories in phases: copy each source into a temporary directory, commit all the
 * copied files to the destination (deleting listed destination files when requested), and revert moved source files
 * if anything fails.
 */
public class FileCopier {
    private static final Logger log = LoggerFactory.getLogger(FileCopier.class);

    /**
     * Prefix used for temporary directories created during copy.
     */
    public static final String TEMP_DIR_PREFIX = ".c42" + FileCopier.class.getSimpleName();
    private final FileCopierFreeSpaceCalculator freeSpaceCalculator;
    private final IFileCopierWatcher watcher;

    public static enum Property {
        /**
         * Defaults: 10,485,760-byte blocks, a 1024-byte minimum, and MD5 checks for small files of
         * at most 262,144 bytes.
         */
        FILE_COPIER_BLOCK_SIZE("b42.filecopier.block.size", 10 * 1024 * 1024),
        FILE_COPIER_MIN_BLOCK_SIZE("b42.filecopier.min.block.size", 1024),
        // FileCopier only verifies MD5 on files size <= Number of bytes for copy tasks w/
        // SKIP_ON_FILE_SIZE, SKIP_ON_LAST_MODIFIED, SKIP_ON_MD5_SMALL_FILES
        FILE_COPIER_CHECKSUM_MAX_BYTES("b42.filecopier.checksum.max.bytes", 256 * 1024);

        private final String propertyName;
        private final int defaultValue;

        private Property(String propertyName, int defaultValue) {
            this.propertyName = propertyName;
            this.defaultValue = defaultValue;
        }

        /**
         * Looked up on every call, falling back to the default when the system property is not
         * set.
         */
        public int getValue() {
            return SystemProperties.getOptionalInt(this.propertyName, this.defaultValue);
        }

        public String getPropertyName() {
            return this.propertyName;
        }

        public int getDefaultValue() {
            return this.defaultValue;
        }
    }

    /**
     * Running totals of bytes and files counted for a job.
     */
    public static class FileCounter {
        public long bytes = 0;
        public int files = 0;
    }
    private final FileCopierUtil copierUtil = new FileCopierUtil();
    private final DeleteStrategy deleteStrategy;
    private long blockSize = Property.FILE_COPIER_BLOCK_SIZE.getValue();
    protected IThrottlerInstance throttlerInstance;

    public FileCopier() {
        this(new NullFileCopierFreeSpaceCalculator());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator) {
        this(freeSpaceCalculator, new DefaultDeleteStrategy());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, DeleteStrategy deleteStrategy) {
        this(freeSpaceCalculator, deleteStrategy, new NullFileCopierWatcher());
    }

    /**
     * This constructor takes no delete strategy, so DefaultDeleteStrategy is used.
     */
    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, IFileCopierWatcher watcher) {
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.deleteStrategy = new DefaultDeleteStrategy();
        this.watcher = watcher;
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, DeleteStrategy deleteStrategy, IFileCopierWatcher watcher) {
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.deleteStrategy = deleteStrategy;
        this.watcher = watcher;
    }

    public long getBlockSize() {
        return this.blockSize;
    }

    /**
     * Block size is used when channels are transfered.
     * 
     * @param blockSize
     */
    public void setBlockSize(long blockSize) {
        // Values below the minimum, 1024 bytes by default, are raised to it. The result is the
        // most requested per transferTo call.
        int minBlockSize = Property.FILE_COPIER_MIN_BLOCK_SIZE.getValue();
        if (blockSize < minBlockSize) {
            log.warn("Using the minimum block size of 1 KB! blockSize={}", blockSize);
            blockSize = minBlockSize;
        }
        this.blockSize = blockSize;
    }

    /**
     * Move folders/files back into their original position if anything fails in a move job
     */
    private void revert(CopyJob job) {
        // A failed rename is only logged, so the remaining tasks are still reverted.
        for (CopyJob.CopyTask task : job.getMoveRevertTasks()) {
            // throttled copies
            this.throttle();
            File srcFile = this.copierUtil.getSrcFile(task);
            File tmpFile = this.copierUtil.getTmpFile(task, job, srcFile);
            boolean moved = tmpFile.renameTo(srcFile);
            if (!moved) {
                CopyFailedException e = new CopyFailedException("Failed to revert move from " + tmpFile + " to " + srcFile);
                log.warn("{}", e.toString(), e);
            }
        }
    }

    /**
     * Move item from tmpDst to destination directory, and delete the listed items from destination through the delete
     * strategy.
     */
    private void commit(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        try {
            // The source here is the temporary copy. A file skipped by skipSourceFile was never
            // written there, so under INCREMENTAL_COPY its absence is expected.
            if (!srcFile.exists() && task.isOption(CopyJob.Option.INCREMENTAL_COPY)) {
                // If this is an incremental backup, we're assuming it is okay that the source file no longer exists.
                // Just skip this file.
                return;
            }
            this.commitObject(srcFile, dstFile, task, job);

            // only if implied by DELETE;
            if (!task.isOption(CopyJob.Option.DELETE)) {
                return;
            }
            // Files listed for deletion are removed only after the commit succeeded. If the delete
            // strategy refuses one, the whole commit fails.
            for (File delete : task.getToBeDeleted()) {
                this.throttle();
                // delete strategy determines if it is safe to delete
                boolean deleted = this.deleteStrategy.delete(delete);
                if (!deleted) {
                    throw new CopyFailedException("Failed to delete dst files", new Object[] { delete });
                }
            }
        } catch (StoppedException | InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            throw new CopyFailedException("WARNING! Unable to properly commit copy job, it is half completed! " + e.toString(), e, new Object[] { job.toString() });
        }
    }

    /**
     * Recursively commit the objects moving them from the temporary directory to the final destination directory. Uses
     * a rename when possible.
     */
    private void commitObject(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        this.jobStopped(job);
        // throttled
        this.throttle();
        if (FileUtility.isDirectory(srcFile)) {
            // conflicts under directories are handled within, since directories auto-resolve preemptively.
            this.commitDirectory(srcFile, dstFile, task, job);
        } else {
            if (!this.isConflictResolved(srcFile, dstFile, task, job)) {
                task.setError(CopyJob.Error.SYSTEM, "Conflict not resolved, srcFile=" + srcFile + ", dstFile=" + dstFile);
                throw new CopyFailedException("Failed because conflict exists in destination. conflictFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
            }
            // Under CONFLICT_IGNORE an existing destination stays, and the temporary copy is left
            // for cleanup() to delete.
            if (!dstFile.exists()) {
                this.commitFile(srcFile, dstFile, task, job);
            } else if (!task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
                // this should have been resolved by the above conditional; something is not right!
                throw new CopyFailedException("A conflict object mysteriously still exists: " + dstFile, new Object[] { srcFile, dstFile });
            }
        }
    }

    /**
     * Move temporary directory to the destination, or commit its children when the destination already exists.
     */
    private void commitDirectory(File srcDir, File dstDir, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        // A destination directory that does not exist yet receives the whole temporary tree in a
        // single rename. An existing one is merged child by child, so conflicts are resolved per
        // file.
        if (!dstDir.exists()) {
            boolean moved = srcDir.renameTo(dstDir);
            if (!moved) {
                throw new CopyFailedException("Failed to create dstDir " + dstDir, new Object[] { srcDir, dstDir, task, job });
            }
            if (log.isTraceEnabled()) {
                log.trace("FC:: Created dir {}; copyJobId={}", dstDir, job.getId());
            }
        } else {
            // recurse through children
            for (File child : srcDir.listFiles()) {
                File nextDst = new File(dstDir, child.getName());
                this.commitObject(child, nextDst, task, job);
            }
        }
    }

    /**
     * Moves the source file to the destination file/path.
     */
    private void commitFile(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        // since all the conflicts were resolved, and parent folders are
        // created by the copier
        // we assume that the file move should succeed
        boolean moved = srcFile.renameTo(dstFile);
        if (moved) {
            // this is a file, so we mark it as completed
            job.removeMoveRevertTask(task);
            if (log.isTraceEnabled()) {
                log.trace("FC:: Moved {} to {}; copyJobId={}", srcFile, dstFile, job.getId());
            }
        } else {
            task.setError(CopyJob.Error.SYSTEM, "srcFile.renameTo failed, srcFile=" + srcFile + ", dstFile=" + dstFile);
            throw new CopyFailedException("Failed to move from temp to destination. toFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
        }
    }

    /**
     * Validates that there is no conflicting destination object, or that is resolves the conflict.
     */
    private boolean isConflictResolved(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        // Options are tried in this order: ERROR, IGNORE, RENAME_DST, OVERWRITE. With none of them
        // set, an existing destination is an unresolved conflict.
        if (!dstFile.exists()) {
            // conflict does not exist
            return true;
        } else if (task.isOption(CopyJob.Option.CONFLICT_ERROR)) {
            // conflict does exist, and can not be overwritten
            return false;
        } else if (task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
            // conflict does exist, and will be ignored
            return true;
        } else if (task.isOption(CopyJob.Option.CONFLICT_RENAME_DST)) {
            // we already renamed the src files to tmp files, therefore we have to rename the real file
            File renameFile = this.copierUtil.getNextName(dstFile);
            if (renameFile != null) {
                boolean renamed = dstFile.renameTo(renameFile);
                if (renamed) {
                    if (log.isTraceEnabled()) {
                        log.trace("    Renamed from {} to {}", dstFile, renameFile);
                    }
                    return true;
                } else {
                    task.setError(CopyJob.Error.SYSTEM, "Rename failed, srcFile=" + srcFile + ", dstFile=" + dstFile);
                    throw new CopyFailedException("Unable to copy, failed to rename original for conflict. Could not rename to new file.", new Object[] { task, "conflict=" + dstFile, "Testing rename from " + dstFile + " to " + renameFile });
                }
            } else {
                task.setError(CopyJob.Error.SYSTEM);
                throw new CopyFailedException("Unable to copy, failed to rename original for conflict. Could not find rename file.", new Object[] { task, "conflict=" + dstFile });
            }

        } else if (task.isOption(CopyJob.Option.CONFLICT_OVERWRITE)) {
            boolean deleted = this.deleteStrategy.delete(dstFile);
            if (deleted) {
                if (log.isTraceEnabled()) {
                    log.trace("    Deleted conflict {}; copyJobId={}", dstFile, job.getId());
                }
                return true;
            } else {
                task.setError(CopyJob.Error.SYSTEM);
                throw new CopyFailedException("Failed to remove conflict from destination. conflictFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
            }
        }
        // Reached only when the destination exists and no conflict option is set.
        return false;
    }

    /**
     * Exception is thrown to "fail fast", alert the call stack that the job should not continue
     * 
     * @param job
     * @throws StoppedException
     * @throws InterruptedException, StoppedException
     */
    private void jobStopped(CopyJob job) throws StoppedException, InterruptedException {
        // Cancel is checked first, then interrupt, then pause. Cancel and pause throw the same
        // exception, so callers inspect the job state to tell them apart.
        this.jobCancelled(job);
        if (this.watcher.isInterrupted()) {
            throw new InterruptedException();
        }
        if (job.isPaused()) {
            throw new StoppedException();
        }
    }

    /**
     * Throws a StoppedException when the job has been canceled.
     * 
     * @param job
     * @throws StoppedException
     */
    protected void jobCancelled(CopyJob job) throws StoppedException {
        if (job.isCanceled()) {
            throw new StoppedException();
        }
    }

    /**
     * Executes the given copyJob, which could be running as a resume operation.
     * 
     * @param {@link CopyJob}
     * @return True if copy is complete (or completed with errors) false if we should try copying again later
     */
    public boolean copy(CopyJob job) throws Exception {
        log.trace("FC:: Copying {}", job);
        Stopwatch sw = new Stopwatch();
        try {
            // Removes temporary directories left by an earlier run, for instance when this job is
            // resumed, before anything is copied into them.
            this.cleanup(job);
            this.calculate(job, true);

            /*
             * Perform all validations before starting to move files around (i.e. copy into tmp)
             */
            List<CopyJob.CopyTask> tasks = job.getTasks();
            for (CopyJob.CopyTask task : tasks) {
                this.throttle();
                this.copierUtil.validate(task, job);
            }

            // Copy source file to temp directory
            for (CopyJob.CopyTask task : tasks) {
                this.throttle();
                log.debug("  Copying {}; copyJobId={}", task, job.getId());
                // Validated again right before copying, since earlier tasks may have changed the
                // file system.
                this.copierUtil.validate(task, job);

                File srcFile = this.copierUtil.getSrcFile(task);
                File tmpFile = this.copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = this.copierUtil.getDstFile(task, srcFile);

                log.info("FC:: Copying {} {} ({})", srcFile, dstFile, tmpFile);

                if (task.isOption(CopyJob.Option.MOVE)) {
                    this.move(srcFile, tmpFile, dstFile, task, job);
                } else {
                    this.copy(srcFile, tmpFile, dstFile, task, job);
                }
            }
            // Checked between the copy and commit phases so a pause or cancel arrives before
            // anything reaches the destination.
            this.jobStopped(job);

            // Commit each copy task
            for (CopyJob.CopyTask task : tasks) {
                this.throttle();
                File srcFile = this.copierUtil.getSrcFile(task);
                File tmpFile = this.copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = this.copierUtil.getDstFile(task, srcFile);
                this.commit(tmpFile, dstFile, task, job);
            }
            this.jobStopped(job);

        } catch (StoppedException e) {
            this.revert(job);
            // StoppedException could also be due to an Error
            // or being Canceled - if we do not have one of these
            // conditions then the job was stopped because it was
            // PAUSED
            if (!job.isError() && !job.isCanceled()) {
                // The job has just been paused; recalculate it so it can be tried again later
                job.reset();
                this.calculate(job, false);
                return false;
            }
            return true;
        } catch (OutOfSpaceException e) {
            this.revert(job);
            return true;
        } catch (InterruptedException e) {
            this.revert(job);

            // InterruptedException could also be due to an Error
            // or being Canceled - if we do not have one of these
            // conditions then the job was merely interrupted
            if (!job.isError() && !job.isCanceled()) {
                // The job has just been interrupted; recalculate it before rethrowing
                job.reset();
                this.calculate(job, false);
            }
            throw e;
        } catch (Throwable e) {
            // The first task gets the error only if the job has none yet, so an earlier, more
            // specific error is kept. Revert failures are logged so the job still reports as done.
            try {
                this.revert(job);
                if (!job.isError() && !job.getTasks().isEmpty()) {
                    CopyJob.CopyTask task = job.getTasks().get(0);
                    task.setError(CopyJob.Error.SYSTEM, "Copier error: " + e.toString());
                }
            } catch (Throwable th) {
                // log and continue
                log.warn("FC:: Failed to revert job {}", job, th);
            } finally {
                log.warn("FC:: !! FAILED JOB !! {}", job, e);
            }
            return true;
        } finally {
            // A cleanup failure is logged rather than thrown, so it cannot replace the job's
            // result or exception.
            try {
                this.cleanup(job);
            } catch (Throwable e) {
                log.warn("FC:: Failed to cleanup job {}", job, e);
            }

            log.info("FC:: Job completed in {}; txfer rate={}; ", Formatter.getDurationString(sw.getElapsed()), job.getRateForLogging(), job);
        }
        return true;
    }

    /**
     * Does nothing when no throttler has been set.
     */
    public void throttle() {
        if (this.throttlerInstance != null) {
            this.throttlerInstance.throttle();
        }
    }

    public void setThrottlerInstance(IThrottlerInstance ti) {
        this.throttlerInstance = ti;
    }

    /**
     * Deletes the temporary directory associated with the copy job.
     */
    private void cleanup(CopyJob job) {
        Stopwatch sw = new Stopwatch();
        // Deletes each task's temporary directory through the delete strategy, which may decline.
        for (CopyJob.CopyTask task : job.getTasks()) {
            File tmpDir = this.copierUtil.getTmpDir(task, job);
            this.deleteStrategy.delete(tmpDir);
            log.trace("FC:: Cleanup temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
        }
        log.debug("FC:: Cleanup job in {}; {}", Time.getLoggingElapsedTimeShortString(sw.getElapsed()), job);
    }

    /**
     * Builds up the job object with all of the files in order to begin a copy.
     * 
     * @param {@link CopyJob}
     */
    public void calculate(CopyJob job, boolean verify) throws StoppedException {
        Stopwatch sw = new Stopwatch();
        List<CopyJob.CopyTask> tasks = job.getTasks();
        FileCounter counter = new FileCounter();
        // counter accumulates over all tasks, so each task's capacity check asks for the bytes of
        // this task plus every earlier one, not just its own.
        for (CopyJob.CopyTask task : tasks) {
            // throttling while in code that does file I/O
            this.throttle();
            this.jobCancelled(job);
            File sourceFile = new File(task.getSource());
            // recursive traversal of the files
            this.copierUtil.calculateFile(sourceFile, counter, job, verify, this);

            // verify is false when a paused or interrupted job is recalculated, so free space is
            // checked only on the first pass.
            if (verify && !task.isOption(CopyJob.Option.SKIP_CAPACITY_CHECK)) {
                // verify ensures that the disk space is available for the files
                // about to be copied
                File destination = this.copierUtil.getDstFile(task, this.copierUtil.getSrcFile(task));
                try {
                    File freeSpaceFile = destination;
                    // Find the first parent that exists so we can determine the amount of free space left on
                    // the disk that the destination will eventually be present on.
                    while (freeSpaceFile != null && !freeSpaceFile.exists()) {
                        File parentFile = freeSpaceFile.getParentFile();
                        if (parentFile != null && parentFile.equals(freeSpaceFile)) {
                            throw new DebugRuntimeException("Endless loop detected while processing destination " + destination + ", freeSpaceFile=" + freeSpaceFile + ", parentFile=" + parentFile);
                        }

                        freeSpaceFile = parentFile;
                    }

                    if (freeSpaceFile == null || !freeSpaceFile.exists()) {
                        // No existing ancestor of the destination was found to measure free space on.
                        throw new DebugRuntimeException("Cannot measure free disk space for a destination that does not exist: " + destination);
                    }

                    boolean freespace = this.freeSpaceCalculator.isFreeSpace(freeSpaceFile, counter.bytes);
                    if (!freespace) {
                        task.setError(CopyJob.Error.NO_FREE_SPACE);
                        log.warn("Unable to copy, not enough free space. destination={}", task.getDestination());
                        throw new OutOfSpaceException();
                    }
                } catch (Exception e) {
                    throw new DebugRuntimeException("Failed while measuring free disk space on " + destination, e);
                }
            }
        }
        job.setTotalNumBytes(counter.bytes);
        job.setTotalNumFiles(counter.files);
        log.debug("  Calculated job size in {}, {}", Time.getLoggingElapsedTimeShortString(sw.getElapsed()), job);

        this.watcher.notify(job);
    }

    /**
     * Returns true when the copy must fail. OVERWRITE and RENAME_DST only check here that the
     * destination is writable. The actual delete or rename happens in isConflictResolved.
     */
    private boolean isConflictDetected(File srcFile, File dstFile, CopyJob.CopyTask task, CopyJob job, boolean directoriesConflict) throws Exception {
        if (dstFile.exists()) {
            // When directoriesConflict is false, an existing destination directory is merged into
            // rather than treated as a conflict.
            if (FileUtility.isDirectory(dstFile) && !directoriesConflict) {
                return false;
            } else if (task.isOption(CopyJob.Option.CONFLICT_ERROR)) {
                // we do not copy, and error
                return true;
            } else if (task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
                // do not copy the file, the original remains
                if (log.isTraceEnabled()) {
                    log.trace("        Leave original in destination, do not copy/more");
                }
                return false;
            } else if (task.isOption(CopyJob.Option.CONFLICT_OVERWRITE)) {
                if (log.isTraceEnabled()) {
                    log.trace("        Overwrite original in destination");
                }
                if (!dstFile.canWrite()) {
                    task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot overwrite for conflict. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
                }
                return false;
            } else if (task.isOption(CopyJob.Option.CONFLICT_RENAME_DST)) {
                if (log.isTraceEnabled()) {
                    log.trace("        Renaming original in destination");
                }
                if (!dstFile.canWrite()) {
                    task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot rename for conflict.", new Object[] { task, "srcFile=" + srcFile, "conflict=" + dstFile });
                }
                return false;
            } else {
                // by default we error on a conflict
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when the existing destination is to be left as it is, which means nothing is
     * written to the temporary location. A missing destination always returns false.
     * CONFLICT_IGNORE skips files and directories alike, while other directories are never skipped
     * so their children are examined.
     */
    private boolean skipSourceFile(File srcFile, MD5Value srcMD5, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Exception {
        if (dstFile.exists() ) {
            if (task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
                return true;
            } else if (!FileUtility.isDirectory(srcFile)) {
                if (task.isOption(CopyJob.Option.INCREMENTAL_COPY)) {
                    boolean skipOnFileSize = task.isOption(CopyJob.Option.SKIP_ON_FILE_SIZE);
                    if (skipOnFileSize) {
                        long srcBytes = FileUtility.calcDiskUsage(srcFile);
                        long dstBytes = FileUtility.calcDiskUsage(dstFile);
                        if (srcBytes != dstBytes) {
                            return false;
                        }
                    }

                    boolean skipOnLastModified = task.isOption(CopyJob.Option.SKIP_ON_LAST_MODIFIED);
                    if (skipOnLastModified && srcFile.lastModified() != dstFile.lastModified()) {
                        return false;
                    }

                    boolean skipOnMD5AllFiles = task.isOption(CopyJob.Option.SKIP_ON_MD5_ALL_FILES);
                    // MD5 decides whenever SKIP_ON_MD5_ALL_FILES is set or neither size nor time
                    // is checked. With INCREMENTAL_COPY and no SKIP_ON_* option at all, every
                    // existing file is hashed. When size or time already matched and ALL_FILES is
                    // off, the file is skipped without hashing, apart from the small-file case
                    // below.
                    if ((!skipOnMD5AllFiles && (skipOnFileSize || skipOnLastModified)) || this.compareMD5Checksum(srcFile, srcMD5, dstFile, job)) {
                        boolean skipOnMD5SmallFiles = task.isOption(CopyJob.Option.SKIP_ON_MD5_SMALL_FILES);
                        if (skipOnMD5SmallFiles && skipOnFileSize && skipOnLastModified && !skipOnMD5AllFiles) {
                            // If we're at this point, we know the file size and timestamp haven't been modified, so now
                            // check md5
                            // if the file is less than the small file size specified in config
                            long bytes = FileUtility.calcDiskUsage(srcFile);
                            // Only files of at most 262,144 bytes by default are hashed here, and
                            // only when both size and time were checked and matched. A larger file
                            // with equal size and time is skipped unread.
                            if (bytes <= Property.FILE_COPIER_CHECKSUM_MAX_BYTES.getValue() && !this.compareMD5Checksum(srcFile, srcMD5, dstFile, job)) {
                                return false;
                            }
                        }
                        // skip everything else, (do not overwrite)
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // if the file exists and INCREMENTAL_COPY is not set, then this.isConflictDetected will
                    // handle this
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null srcMD5 is computed here. The stop checks around each hash let a pause or cancel
     * arrive between these potentially long reads.
     */
    private boolean compareMD5Checksum(File srcFile, MD5Value srcMD5, File dstFile, CopyJob job) throws Exception {
        if (srcMD5 == null) {
            this.jobStopped(job);
            srcMD5 = FileUtility.generateFileChecksum(srcFile);
        }

        this.jobStopped(job);
        MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);
        this.jobStopped(job);

        return dstMD5.equals(srcMD5);
    }

    /**
     * Creates the temporary directory and recursively copies the children into it. Destination children that have no
     * counterpart in the source are scheduled for deletion.
     */
    private void copyDirectory(File srcFile, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        this.jobStopped(job);
        boolean created = FileUtility.mkdir(tmpFile);
        // A false result is accepted when the directory already exists, as after a resumed run.
        if (!created && !tmpFile.exists()) {
            // overwrite option has no meaning here, since we just check if the
            // tmpDir exists
            throw new CopyFailedException("Unable to copy, failed to create destination directory. " + tmpFile.getAbsolutePath());
        }
        if (log.isTraceEnabled()) {
            log.trace("      Create directory {}; copyJobId={}", tmpFile, job.getId());
        }

        // Starts with every child of an existing destination directory. Children matching a source
        // name are removed below, and the rest are deleted at commit when DELETE is set.
        List<File> toBeDeleted = Collections.emptyList();
        if (dstFile.exists() && FileUtility.isDirectory(dstFile)) {
            toBeDeleted = new LinkedList<>(Arrays.asList(dstFile.listFiles()));
        }

        File[] children = srcFile.listFiles();
        if (children != null) {
            for (File child : children) {
                File nextSrc = new File(srcFile, child.getName());
                // copies into the tempDir; the real destination path is tracked
                // so that orphaned destination files can be scheduled for deletion
                File nextDst = new File(tmpFile, child.getName());
                File nextReal = new File(dstFile, child.getName());
                this.copy(nextSrc, nextDst, nextReal, task, job);
                // Matching uses the real destination path, not the temporary one, since the list
                // holds destination entries.
                toBeDeleted.remove(nextReal);

            }
        }

        // we can schedule the deletion of the orig files, if they still
        // exist.
        task.addToBeDeleted(toBeDeleted);

    }

    /**
     * Copies the file using NIO channel transfer methods.
     */
    private void copyFile(File srcFile, MD5Value srcMD5, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        // Under VERIFY the caller must supply the source MD5, because it is compared with the
        // copy's MD5 after the transfer.
        if (task.isOption(CopyJob.Option.VERIFY) && srcMD5 == null) {
            throw new InvalidParamException("src md5 is required if we're verifying md5 values", new Object[] { srcFile, task, job });
        }

        long minimumPerCopy = (long) (this.blockSize * .2);
        long originalFileLength = srcFile.length();
        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel src = null;
        FileChannel dst = null;
        long originalLastModified = srcFile.lastModified();
        try {
            is = new FileInputStream(srcFile);
            // Opened without append, so a partial temporary file from an interrupted run is
            // truncated.
            os = new FileOutputStream(dstFile, false);
            src = is.getChannel();
            dst = os.getChannel();
            long srcPosition = 0;
            long read = 0;
            long readZero = 0;
            long sleepCount = 0;
            // transfer in blocks of blockSize
            do {
                this.jobStopped(job);
                this.throttle();
                read = src.transferTo(srcPosition, this.blockSize, dst);
                if (read > 0) {
                    srcPosition += read;

                    job.incrementCompletedNumBytes(read);
                    this.watcher.notify(job);

                    if (log.isTraceEnabled()) {
                        // keeps track file copy progress, but only logs when
                        // logging is in trace
                        double rate = job.getRateInBytesPerSec();
                        String msg = MessageFormat.format("      {0} ({1}) of {2} ({3}) at {4}/s;     copyJobId={5,number,#}", job.getCompletedNumFiles(), Formatter.getFileSizeString(Long.valueOf(job.getCompletedNumBytes())), job.getTotalNumFiles(), Formatter.getFileSizeString(Long.valueOf(job.getTotalNumBytes())), Formatter.getFileSizeString(Long.valueOf((long) rate)), Long.valueOf(job.getId()));
                        log.trace(msg);
                    }

                    // Throughput floor is a fifth of the block size: with the default
                    // 10,485,760-byte block, any transfer under 2,097,152 bytes that leaves the
                    // file unfinished costs a 100 ms pause, and every 100th pause (about 10 s of
                    // sleeping) logs a warning. A last short block does not pause because
                    // srcPosition has then reached the original length.
                    if ((srcPosition < originalFileLength) && (read < minimumPerCopy)) {
                        // we're going too slow
                        // instead of failing the copy, or skipping it, lets keep trying
                        if (++sleepCount % 100 == 0) {
                            log.warn("File Copier is repeatedly sleeping for 100ms!");
                        }
                        LangUtils.sleep(100);
                    }
                } else {
                    // if we've read all the bytes then move on
                    long currentFileLength = srcFile.length();
                    if (srcPosition >= currentFileLength) {
                        break;
                    }
                    if (++readZero >= 10) {
                        task.setError(CopyJob.Error.SYSTEM, "Read failed repeatedly, srcFile=" + srcFile + ", dstFile=" + dstFile);
                        throw new CopyFailedException("Read failed more than once; aborting src copy: " + srcFile + " to " + dstFile, new Object[] { task, srcFile, dstFile });
                    }
                    LangUtils.sleep(100);
                }
            } while (srcPosition < originalFileLength);
            // Flushes the content to storage before the size and MD5 checks read the copy back.
            dst.force(false);
        } finally {
            IOUtil.close(src);
            IOUtil.close(is);
            IOUtil.close(dst);
            IOUtil.close(os);
        }

        this.jobStopped(job);
        this.throttle();

        // Must run after the channels are closed, since writing updates the modification time. It
        // keeps SKIP_ON_LAST_MODIFIED comparisons on later incremental runs matching.
        dstFile.setLastModified(originalLastModified);

        if (!task.isOption(CopyJob.Option.SKIP_VERIFY_BYTE_SIZE) && dstFile.length() != srcFile.length()) {
            task.setError(CopyJob.Error.VERIFY_FAILED);
            throw new CopyFailedException("Unable to copy, verify byte size after copy failed (file size didn't match).", new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
        }

        // When verifying, the MD5 of the copy must match the MD5 of the source.
        boolean verified = false;
        if (task.isOption(CopyJob.Option.VERIFY)) {
            MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);
            this.jobStopped(job);
            this.throttle();

            if (!srcMD5.equals(dstMD5)) {
                task.setError(CopyJob.Error.VERIFY_FAILED);
                throw new CopyFailedException("Unable to copy, verify after copy failed.", new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
            }
            verified = true;
            if (log.isTraceEnabled()) {
                log.trace("      VERIFIED! {}; copyJobId={}", dstFile, job.getId());
            }
        }
        // keep track of the copied files
        job.incrementCompletedNumFiles(1, verified, false);
    }

    /**
     * Moves the source to the temporary destination.
     */
    private void move(File srcFile, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        // directoriesConflict is true here, so an existing destination directory counts as a
        // conflict for a move. A plain copy merges into it instead.
        if (isConflictDetected(srcFile, dstFile, task, job, true)) {
            task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to move, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
        }

        // For a move, RENAME_DST or OVERWRITE acts on the destination now, before the source is
        // taken away.
        if (!isConflictResolved(srcFile, dstFile, task, job)) {
            task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to resolve conflict, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
        }
        if (skipSourceFile(srcFile, null, tmpFile, dstFile, task, job)) {
            this.copierUtil.updateJobStats(job, srcFile, true, true, this);
            return;
        }

        // a direct rename is only attempted on the same volume
        boolean moved = false;
        // A rename is only tried when source and temporary file share a volume. Otherwise it falls
        // back to a copy.
        if (FileUtility.isSameVolume(srcFile, tmpFile)) {
            moved = srcFile.renameTo(tmpFile);
        }
        if (moved) {
            // record the srcFile to tmpDir move so it can be reverted
            log.debug("FC:: Direct move of {} to {}; jobId={}", srcFile, tmpFile, job.getId());
            // Recorded before anything else can fail, so revert() can rename the temporary file
            // back to the source.
            job.addMoveRevertTask(task);
            this.watcher.save();
            // update the progress/stats
            this.copierUtil.updateJobStats(job, tmpFile, true, false, this);
        } else {
            this.copy(srcFile, tmpFile, dstFile, task, job);
            // The source is only deleted during commit, and only when the task has the DELETE
            // option.
            task.addToBeDeleted(srcFile);
        }
    }

    /**
     * Begins copying files through the temporary destination.
     */
    private void copy(File srcFile, File tmpFile, File dstFile, CopyJob.CopyTask task, CopyJob job) throws Throwable {
        if (srcFile == null || tmpFile == null || dstFile == null) {
            throw new InvalidParamException("All three paths are required", new Object[] { srcFile, tmpFile, dstFile });
        } else if (srcFile.equals(dstFile)) {
            // source and destination are the same path; nothing to copy, only update the stats
            File sourceFile = this.copierUtil.getSrcFile(task);
            this.copierUtil.updateJobStats(job, sourceFile, true, true, this);
            this.watcher.notify(job);
            return;
        }
        this.jobStopped(job);
        this.throttle();

        // Used by the finally block, which notifies the watcher only if the completed-file count
        // changed.
        int originalNumFiles = job.getCompletedNumFiles();
        if (log.isTraceEnabled()) {
            log.trace("FC:: Copy {} to {} through {}; copyJobId={}", srcFile, dstFile, tmpFile, job.getId());
        }
        try {
            // The source MD5 is taken before any conflict check or copy, and only under VERIFY.
            MD5Value srcMD5 = (task.isOption(CopyJob.Option.VERIFY)) ? FileUtility.generateFileChecksum(srcFile) : null;
            this.jobStopped(job);
            this.throttle();

            if (isConflictDetected(srcFile, dstFile, task, job, false)) {
                if (log.isTraceEnabled()) {
                    log.trace("      CONFLICT with {}", dstFile);
                }
                task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                throw new CopyFailedException("Unable to copy, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
            }

            // file copy v. directory copy
            if (FileUtility.isDirectory(srcFile)) {
                this.copyDirectory(srcFile, tmpFile, dstFile, task, job);
            } else {
                if (skipSourceFile(srcFile, srcMD5, tmpFile, dstFile, task, job)) {
                    this.copierUtil.updateJobStats(job, srcFile, true, true, this);
                } else {
                    // Files always go to the temporary path. The real destination is only reached
                    // in commit.
                    this.copyFile(srcFile, srcMD5, tmpFile, task, job);
                }
            }
        } catch (Throwable e) {
            // caught for finally
            throw e;
        } finally {
            if (originalNumFiles != job.getCompletedNumFiles()) {
                this.watcher.notify(job);
            }
        }
    }

    public class CopyFailedException extends DebugException {
        private static final long serialVersionUID = 1L;

        public CopyFailedException() {
        }

        public CopyFailedException(String message, Object[] objects) {
            super(message, objects);
        }

        public CopyFailedException(String message, Throwable cause, Object[] objects) {
            super(message, cause, objects);
        }

        public CopyFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        public CopyFailedException(String message) {
            super(message);
        }

    }

    public static class StoppedException extends DebugException {
        private static final long serialVersionUID = -5857323637582345991L;
    }

    public static class OutOfSpaceException extends DebugException {
        private static final long serialVersionUID = -864180667144496199L;
    }
}
