package com.renrilin.io;

import com.renrilin.queue.IJob;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.RoundSafe;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class provides a convenient mechanism for accumulating how copy tasks should proceed, and then keeping track of
 * how the copying progresses in terms of number and size of files copied.
 */
public class CopyJob implements IJob, IFileTransportResult {
    /**
     * Kept fixed so that serialized jobs stay readable while the class changes compatibly.
     */
    private static final long serialVersionUID = -3423220605335054289L;

    /**
     * The different options for file copying.
     */
    public enum Option {
        /** Simple copy, don't delete source files. **/
        COPY,

        /** Move files, delete source files after copy **/
        MOVE,

        /** if any destination files already exist, abort the copy **/
        CONFLICT_ERROR,

        /** if any destination files already exist, ignore the files and move on **/
        CONFLICT_IGNORE,

        /** if any destination files already exist, overwrite the files **/
        CONFLICT_OVERWRITE,

        /** if any destination files already exist, rename the destination file **/
        CONFLICT_RENAME_DST,

        /** files should be copied if they do not exist or differ (use with CONFLICT_OVERWRITE) **/
        INCREMENTAL_COPY,

        /** files should be copied if they do not have same size **/
        SKIP_ON_FILE_SIZE,

        /** files should be copied if they are not modified (last modified millis is the same) **/
        SKIP_ON_LAST_MODIFIED,

        /** files should be copied if they are not modified (all MD5s is the same) **/
        SKIP_ON_MD5_ALL_FILES,

        /**
         * files should be copied if they are not modified (all MD5s is the same for small files, last copy
         * modification time for the others)
         **/
        SKIP_ON_MD5_SMALL_FILES,

        /** source files should be deleted from a LOCAL source after the copy is complete (i.e. during a move) **/
        DELETE,

        /** directories should be checked for space by more than the byte size of the destination files **/
        SKIP_VERIFY_BYTE_SIZE,

        /** destination files should be verified after copying **/
        VERIFY,

        /** don't check directory capacity */
        SKIP_CAPACITY_CHECK
    }

    /**
     * Possible different error conditions.
     */
    public enum Error {
        /**
         * CopyTask starts at NONE, while CopyJob uses null for "no job-level error".
         */
        NONE, FILE_NOT_FOUND, DESTINATION_NOT_FOUND, DESTINATION_NOT_DIRECTORY, DESTINATION_UNAVAILABLE, NO_FREE_SPACE, FILE_ALREADY_EXISTS, VERIFY_FAILED, DRIVE_PATH_ALREADY_USED, SYSTEM
    }

    /**
     * A structure describing task parts of the larger copy job. This allows batched processing.
     */
    public static class CopyTask implements Serializable {
        private static final long serialVersionUID = -3353128262928430744L;

        private final String source;
        private final String destination;
        private String name;
        /**
         * Duplicate options collapse into one. Passing none leaves the set empty.
         */
        private final Set<Option> options = EnumSet.noneOf(Option.class);
        private Error error = Error.NONE;
        private String errorDetail = null;
        /**
         * getToBeDeleted() hands out this list itself, so callers add to and clear the task's own
         * list.
         */
        private final List<File> toBeDeleted = new LinkedList<File>();

        public CopyTask(String source, String destination, Option... options) {
            this.source = source;
            this.destination = destination;
            for (Option o : options) {
                this.options.add(o);
            }
        }

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }

        public boolean isOption(Option o) {
            return options.contains(o);
        }

        public boolean isError() {
            // A null error is treated like NONE.
            return (error != null && !error.equals(Error.NONE));
        }

        public Error getError() {
            return error;
        }

        public String getErrorDetail() {
            return errorDetail;
        }

        /**
         * Any earlier errorDetail stays in place.
         */
        public void setError(Error error) {
            this.error = error;
        }

        public void setError(Error error, String errorDetail) {
            this.error = error;
            this.errorDetail = errorDetail;
        }

        public List<File> getToBeDeleted() {
            return toBeDeleted;
        }

        /**
         * Add a file (or directory) to another list to be deleted.
         * 
         * @param file file (or directory) to be deleted
         */
        public void addToBeDeleted(File file) {
            this.toBeDeleted.add(file);
        }

        /**
         * Add a list of file, or directories to another list of files and directories to be deleted.
         * 
         * @param files a List of files or directories to be deleted
         */
        public void addToBeDeleted(List<File> files) {
            this.toBeDeleted.addAll(files);
        }

        public String toString() {
            StringBuilder buffer = new StringBuilder("Task: ");
            buffer.append(source).append(" to ").append(destination);
            if (LangUtils.hasValue(name)) {
                buffer.append("/").append(name);
            }
            if (isError()) {
                buffer.append(" ERROR=").append(error.toString());
            }
            return buffer.toString();
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * This and NUM_FOR_AVERAGE go to every Counter, including the one rebuilt after
     * deserialization, so the rate is measured the same way in both cases.
     */
    private final static long RATE_INTERVAL = 5000L;

    private final static int NUM_FOR_AVERAGE = 30;

    /**
     * The id is the only basis of equals, hashCode and compareTo.
     */
    private final long id;
    private final List<CopyTask> tasks = new ArrayList<CopyTask>();
    private final List<CopyTask> moveRevertTasks = new ArrayList<CopyTask>();
    private Error error;
    private String errorDetail = null;
    private String name;
    /**
     * Transient, so a deserialized job has 0 here and isRunning() is false until start() is called
     * again.
     */
    private transient long startedInMillis = 0L;
    private boolean done = false; // will be set by stop() even for a cancel operation
    private boolean canceled = false; // will be set by cancel()
    private long pausedInMillis = 0L;

    private long totalNumBytes;
    private int totalNumFiles;
    private long completedNumBytes;
    private int completedNumFiles;
    private int verifiedNumFiles;
    private int skippedNumFiles;
    private double rateInBytesPerSec = 0;

    /**
     * Transient, and not re-initialized on deserialization. Always use getRateCounter(), which
     * recreates it.
     */
    private transient Counter rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

    private final Stopwatch st = new Stopwatch();

    public CopyJob() {
        id = UniqueId.generateId();
    }

    /**
     * Lets a caller build a job that equals an existing one by id.
     */
    public CopyJob(long id) {
        this.id = id;
    }

    public CopyJob(String source, String destination) {
        this(source, destination, new Option[0]);
    }

    public CopyJob(String source, String destination, Option... options) {
        this();
        add(source, destination, options);
    }

    public CopyJob(CopyTask task) {
        this();
        add(task);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private Counter getRateCounter() {
        // The field is null after deserialization because it is transient.
        if (rateCounter == null) {
            rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
        }
        return rateCounter;
    }

    public void addMoveRevertTask(CopyTask task) {
        moveRevertTasks.add(task);
    }

    public void removeMoveRevertTask(CopyTask task) {
        // Removes the first element equal to task. Nothing happens if it is absent.
        moveRevertTasks.remove(task);
    }

    public List<CopyTask> getMoveRevertTasks() {
        // Returns a copy, so callers cannot change the internal list. getTasks() returns the live
        // list.
        return new ArrayList<CopyTask>(moveRevertTasks);
    }

    public void clearMoveRevertTasks() {
        moveRevertTasks.clear();
    }

    /**
     * Do any of the sub tasks have errors?
     * 
     * @return true if there were errors
     */
    public boolean isError() {
        // Any non-null job-level error counts, Error.NONE included. Only null means no error.
        if (error != null) {
            return true;
        }
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to set a general error to the CopyJob - rather than the corresponding sub tasks.
     * 
     * @param error
     */
    public void setError(Error error) {
        this.error = error;
    }

    public void setError(Error error, String errorDetail) {
        this.error = error;
        this.errorDetail = errorDetail;
    }

    /**
     * This method will always return the error that is stored as the general error for the CopyJob if one has been set
     * (even if the sub tasks would indicate an error). If there is no general error, an attempt is made to get the
     * first error from the subtasks. NONE is returned if neither the CopyJob nor any of its subtasks have had errors
     * set.
     * 
     * @return the Error for this CopyJob
     */
    public Error getFirstError() {
        if (error != null) {
            return error;
        }
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return task.getError();
            }
        }
        return Error.NONE;
    }

    public String getFirstErrorDetail() {
        // A set job-level error wins even when its detail is null. The task details are not
        // consulted then.
        if (error != null) {
            return errorDetail;
        }
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return task.getErrorDetail();
            }
        }
        return null;
    }

    public void add(String source, String destination, Option... options) {
        CopyTask task = new CopyTask(source, destination, options);
        add(task);
    }

    public void add(CopyTask task) {
        tasks.add(task);
    }

    /**
     * Get the List of the CopyTask objects that were part of the original schedule
     * 
     * @return the List of CopyTask objects
     */
    public List<CopyTask> getTasks() {
        return tasks;
    }

    public CopyTask getFirstTask() {
        if (LangUtils.hasElements(tasks)) {
            return tasks.get(0);
        }
        return null;
    }

    public void reset() {
        // Tasks, errors, name, run state and the stored rate are kept. Zeroing completedNumBytes
        // makes the next incrementCompletedNumBytes() restart the rate counter.
        totalNumBytes = 0;
        totalNumFiles = 0;
        completedNumBytes = 0;
        completedNumFiles = 0;
        verifiedNumFiles = 0;
        skippedNumFiles = 0;

        moveRevertTasks.clear();
    }

    public long getPausedInMillis() {
        return pausedInMillis;
    }

    public void setPausedInMillis(long pausedInMillis) {
        this.pausedInMillis = pausedInMillis;
    }

    /**
     * Returns an estimate of how much longer it will take to complete the job, or 0 if there is nothing to copy or the
     * job is not running.
     * 
     * The caller must still determine if this should be displayed or not.
     */
    public long getDurationInMillis() {
        if (getTotalNumBytes() == 0) {
            return 0;
        }

        if (!isRunning()) {
            return 0;
        }

        final double rate = getRateInBytesPerSec();
        final long todoBytes = getTotalNumBytes() - getCompletedNumBytes();
        // The result is cut to whole seconds before scaling. 6,000,000 bytes left at 2,000,000 B/s
        // gives 3 s, i.e. 3000 ms, and 2.9 s would give 2000 ms.
        final long seconds = (long) (todoBytes / rate);
        final long millis = seconds * 1000;
        return millis;
    }

    @Override
    public long getId() {
        return id;
    }

    public double getRateInBytesPerSec() {
        // Reports 0 unless the job is running and at least one byte has been counted.
        // getRateForLogging() uses the stored value regardless.
        if (isRunning() && (completedNumBytes >= 1)) {
            return rateInBytesPerSec;
        }
        return 0.0d;
    }

    /** @return the rate in B/s, including in MB/s. */
    public String getRateForLogging() {
        final double megaBytesPerSecond = RoundSafe.round(rateInBytesPerSec / Byte.Decimal.MEGABYTE, RoundSafe.Digit.TENTHS);
        return rateInBytesPerSec + "B/s (" + megaBytesPerSecond + "MB/s)";
    }

    public long getTotalNumBytes() {
        return totalNumBytes;
    }

    public void setTotalNumBytes(long totalNumBytes) {
        this.totalNumBytes = totalNumBytes;
    }

    /**
     * Current number of IO bytes counted by the rate counter.
     */
    @Override
    public long getIOBytes() {
        return getRateCounter().currentCount();
    }

    @Override
    public Stopwatch getSt() {
        return st;
    }

    public int getTotalNumFiles() {
        return totalNumFiles;
    }

    public void setTotalNumFiles(int totalNumFiles) {
        this.totalNumFiles = totalNumFiles;
    }

    public long getCompletedNumBytes() {
        return completedNumBytes;
    }

    public void incrementCompletedNumBytes(long bytes) {
        // The first bytes after construction or reset() restart the counter, so earlier counts do
        // not enter the rate. Adding 0 while still at 0 restarts it again.
        if (completedNumBytes == 0) {
            getRateCounter().reset();
        }

        completedNumBytes += bytes;

        getRateCounter().add(bytes, System.currentTimeMillis());
        // The rate is stored here, and getRateInBytesPerSec() decides when to report it.
        rateInBytesPerSec = getRateCounter().getRate();
    }

    public int getCompletedNumFiles() {
        return completedNumFiles;
    }

    public int getVerifiedNumFiles() {
        return verifiedNumFiles;
    }

    public int getSkippedNumFiles() {
        return skippedNumFiles;
    }

    /**
     * Increment the number of files that have been completed, and optionally if they have been verified or skipped.
     * 
     * @param files number of completed files
     * @param verified true if the files have been verified
     * @param skipped true if the files have been skipped
     */
    public void incrementCompletedNumFiles(long files, boolean verified, boolean skipped) {
        // Compound assignment narrows the long to int, so files must fit in an int.
        completedNumFiles += files;
        if (verified) {
            verifiedNumFiles += files;
        }
        if (skipped) {
            skippedNumFiles += files;
        }
    }

    /**
     * Return true if copy job is done, whether canceled or finished.
     */
    @Override
    public boolean isDone() {
        // cancel() sets both flags, so a canceled job is also done.
        return done || canceled;
    }

    /**
     * Return true if copy job has been canceled.
     */
    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Return true if paused, which is true if paused time is greater than 0 and it is not done or canceled.
     */
    @Override
    public boolean isPaused() {
        // A done or canceled job never reports paused, even with a pause time still recorded.
        return !done && !canceled && (pausedInMillis > 0l);
    }

    /**
     * Return true if running, which is true if started time is greater than 0 and it is not done or canceled.
     */
    @Override
    public boolean isRunning() {
        // Pausing does not change this, so a started job that is paused still reports running.
        return (getStartedInMillis() > 0) && !done && !canceled;
    }

    /**
     * Set the paused state of this copy job. Pausing records the current time, unpausing clears it.
     */
    @Override
    public void setPaused(boolean paused) {
        if (paused) {
            // The recorded time marks the pause, and 0 means not paused.
            pausedInMillis = Time.getNowInMillis();
        } else {
            pausedInMillis = 0;
        }
    }

    @Override
    public void start() {
        // Checked only when assertions are enabled. Otherwise a paused job starts with its pause
        // time kept.
        assert !isPaused() : "Should not be able to start a paused CopyJob.";
        setStartedInMillis(Time.getNowInMillis());
        done = false;
        canceled = false;
    }

    @Override
    public void stop(boolean done) {
        // Clearing the start time is what makes isRunning() return false.
        setStartedInMillis(0L);
        this.done = done;
        canceled = false;
    }

    @Override
    public void cancel() {
        // Order matters: stop() clears canceled, so canceled must be set afterwards.
        stop(true);
        canceled = true;
    }

    /* Standard overloads. */

    public int compareTo(CopyJob o) {
        long i1 = id;
        long i2 = o.id;
        // Compares rather than subtracts, so ids far apart cannot overflow the result.
        return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
    }

    @Override
    public int hashCode() {
        // Same folding as Long.hashCode(id), which keeps it consistent with equals accepting a
        // Long.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CopyJob) {
            CopyJob other = (CopyJob) obj;
            return (id == other.id);
        }
        // A job also equals a Long that holds its id.
        if (obj instanceof Long) {
            return (id == ((Long) obj));
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append("copyJobId=").append(id);
        if (isRunning()) {
            buffer.append(", RUNNING");
        }
        if (done) {
            buffer.append(", DONE");
        }
        if (canceled) {
            buffer.append(", CANCELED");
        }
        if (isPaused()) {
            buffer.append(", PAUSED");
        }
        // A value of 0 means the job is not running or there is nothing to copy, so no duration is
        // shown.
        if (getDurationInMillis() > 0) {
            buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(getDurationInMillis()));
        }
        // MessageFormat formats the numbers for the default locale, e.g. 12345 files as 12,345.
        buffer.append(MessageFormat.format(", completed: {0}/{1}/{2} files, {3} out of {4} files, {5}",
                completedNumFiles, verifiedNumFiles, skippedNumFiles,
                Formatter.getFileSizeString(completedNumBytes), totalNumFiles,
                Formatter.getFileSizeString(totalNumBytes)));
        if (!tasks.isEmpty()) {
            buffer.append(". [ ");
            boolean first = true;
            for (CopyTask task : tasks) {
                if (!first) {
                    buffer.append(", ");
                }
                buffer.append(task.toString());
                first = false;
            }
            buffer.append(" ]");
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setStartedInMillis(long startedInMillis) {
        this.startedInMillis = startedInMillis;
    }

    public long getStartedInMillis() {
        return startedInMillis;
    }

}
