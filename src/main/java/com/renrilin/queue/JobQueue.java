package com.renrilin.queue;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.QueuePublisher;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of a queue where each element is a job. Events can be sent for jobs started and stopped. Supports
 * persisting of the queue to a file using Java serialization. Jobs must be serializable in order to be persisted.
 */
public class JobQueue<Job extends IJob> implements IPublisher, Serializable {

    private static final long serialVersionUID = -5318919336928737589L;

    private static final Logger log = LoggerFactory.getLogger(JobQueue.class);

    /**
     * List of jobs to process.
     */
    private final List<Job> jobs = new ArrayList<Job>();

    /**
     * Publisher for job started/updated/stopped events.
     */
    private final transient QueuePublisher publisher = new QueuePublisher("JobQueuePub-");

    /** Lock to guard jobs... */
    private final transient ReentrantLock lock = new ReentrantLock();

    /** Condition for waiting for the jobs to be completed. */
    private final transient Condition empty = lock.newCondition();

    /* Condition for waiting for a job to be available. */
    private final transient Condition notEmpty = lock.newCondition();

    /**
     * The file used to serialize the jobs.
     */
    private final transient String filename;

    /**
     * Counts workers currently taking jobs. getJobPositionInQueue subtracts it because the jobs
     * those workers run sit at the front of the to-do list.
     */
    private transient int numWorkers = 0;

    /**
     * Without a filename, save and load do nothing.
     */
    public JobQueue() {
        filename = null;
    }

    /**
     * Constructor.
     * @param filename the name of the file to store the jobs in.
     */
    public JobQueue(String filename) {
        this.filename = filename;
    }

    /**
     * Closes the publisher.
     */
    public void close() {
        publisher.close();
    }

    public String getFilename() {
        return filename;
    }

    /**
     * @return true if any of the jobs is neither done, canceled nor paused
     */
    public boolean isJobReady() {
        // The lock is reentrant, so this can be called from add, resume, finish and cancel while
        // they already hold it.
        lock.lock();
        try {
            for (Job job : jobs) {
                if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return jobs.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Putting the job at the front makes getNextJob pick it before older jobs, since that method
     * takes the first eligible job in list order.
     */
    public void addTop(Job job) {
        lock.lock();
        try {
            jobs.add(0, job);
            // signalAll wakes every waiting worker, and each rechecks for a job. Adding a job that
            // is not ready wakes no one.
            if (isJobReady()) {
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Add a job to the list and pings the notEmpty condition.
     * @param job
     */
    public void add(Job job) {
        lock.lock();
        try {
            jobs.add(job);
            if (isJobReady()) {
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    public Job getJob(long id) {
        lock.lock();
        try {
            for (Job j : jobs) {
                if (j.getId() == id) {
                    return j;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    public List<Job> getJobs() {
        lock.lock();
        // Returns a copy so callers can iterate without holding the lock.
        List<Job> listCopy = new ArrayList<>(this.jobs);
        lock.unlock();
        return listCopy;
    }

    public int getJobPositionInQueue(long id) {
        // Example: with 2 workers and to-do jobs [A running, B running, C], C is at position -2 +
        // 3 = 1. Results never go below 0. An unknown, running or done job gives 0 unless the
        // worker count is negative.
        int position = 0 - numWorkers;
        Job job = getJob(id);
        if (job == null || job.isRunning() || job.isDone()) {
            return position > 0 ? position : 0;
        }
        List<Job> toDos = listTodo();
        for (Job j : toDos) {
            position += 1;
            if (j.getId() == id) {
                break;
            }
        }
        return position > 0 ? position : 0;
    }

    /**
     * Add a worker count to the queue
     */
    public void incrementWorkerCount() {
        numWorkers++;
    }

    public void decrementWorkerCount() {
        numWorkers--;
    }

    public synchronized List<Job> list() {
        List<Job> list = new ArrayList<Job>(jobs);
        return list;
    }

    /**
     * List to-do jobs.
     * @return
     */
    public synchronized List<Job> listTodo() {
        List<Job> list = new ArrayList<Job>();
        lock.lock();
        try {
            for (Job job : jobs) {
                if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
                    list.add(job);
                }
            }
        } finally {
            lock.unlock();
        }
        return list;
    }

    public boolean pause(long jobId) {
        lock.lock();
        try {
            Job job = getJob(jobId);
            if (job == null) {
                return false;
            }

            // Pausing only sets the flag; the job stays in the list and getNextJob skips it.
            job.setPaused(true);
            return true;
        } finally {
            lock.unlock();
        }
    }

    public boolean resume(long jobId) {
        lock.lock();
        try {
            Job job = getJob(jobId);
            if (job == null) {
                return false;
            }

            job.setPaused(false);
            // A resumed job can be ready again, so waiting workers are woken to take it.
            if (isJobReady()) {
                notEmpty.signalAll();
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Saves the Job queue to a file stored on the file system.
     */
    public void save() {
        if (!LangUtils.hasValue(filename)) {
            return;
        }
        // Failures are logged and not thrown. An interrupt during file I/O
        // (ClosedByInterruptException) is dropped without a log.
        try {
            lock.lock();
            if (!jobs.isEmpty()) {
                // The list is serialized to memory first so the file is written in a single call.
                // Every job must be Serializable, including done and running ones, which stay in
                // the list.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
                serOut.writeObject(jobs);
                serOut.close();
                FileUtility.writeBytes(filename, bos.toByteArray());
            } else {
                // An empty queue removes the file, so the next load finds nothing and starts
                // empty.
                FileUtility.deleteAll(new File(filename));
            }
        } catch (ClosedByInterruptException e) {
            // ignore
        } catch (Throwable e) {
            log.warn("{}", e.toString(), e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Loads a previously persisted JobQueue from the file. This will delete the file if something goes wrong.
     */
    public void load() {
        if (!LangUtils.hasValue(filename)) {
            return;
        }
        try {
            lock.lock();
            byte[] bytes = FileUtility.readBytes(filename);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

            ObjectInputStream serIn = new ObjectInputStream(new BufferedInputStream(bis));

            @SuppressWarnings("unchecked")
            List<Job> serJobs = (List<Job>) serIn.readObject();
            // Loaded jobs are appended after any jobs already queued; they do not replace them.
            jobs.addAll(serJobs);
            serIn.close();
        } catch (final FileNotFoundException e) {
            // ignore
        } catch (Throwable e) {
            // The file could not be read as a queue, so discard it
            FileUtility.deleteAll(new File(filename));
            log.warn("Unable to load JobQueue, an old incompatible queue was found.");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wait (potentially forever) for the jobs to be completed.
     * @throws InterruptedException if the thread was interrupted while waiting.
     */
    public void waitUntilCompleted() throws InterruptedException {
        // Returns once no job is ready. Paused jobs do not count, so this can return while paused
        // jobs remain. It is woken by finish, cancel and remove.
        lock.lockInterruptibly();
        try {
            while (isJobReady()) {
                empty.await();
            }
        } catch (InterruptedException ie) {
            empty.signal(); // propagate to non-interrupted thread
            throw ie;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return the next job, blocking until one is available. Before returning a job, it will be marked as started. If no jobs available, will wait until one becomes available.
     * @return The next job to process.
     * @throws InterruptedException if the thread was interrupted while waiting on a job.
     */
    public Job getNextJob() throws InterruptedException {
        lock.lockInterruptibly();
        Job nextJob = null;
        try {
            // The search is rerun after every wake, because signalAll wakes all workers and only
            // one can claim a given job.
            while (nextJob == null) {
                for (Job job : jobs) {
                    // Running jobs are skipped. Because start() is called before the lock is
                    // released, two workers never receive the same job.
                    if (!job.isDone() && !job.isCanceled() && !job.isPaused() && !job.isRunning()) {
                        nextJob = job;
                        break;
                    }
                }
                if (nextJob == null) {
                    // no jobs are waiting, so wait for a client to add something
                    notEmpty.await();
                }
            }
            // The job is started, persisted and announced while the lock is held. Synchronous
            // listeners run on this thread, and other threads using the queue wait until they
            // return.
            nextJob.start();
            save();
            sendSynch(new JobStartedEvent(nextJob));
            return nextJob;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Indicate that the job has been completed, and cleans up any work done while the job was
     * processed.
     * @param job
     * @param done if the job is done or if some work remains
     */
    public void finish(Job job, boolean done) {
        if (job == null) {
            return;
        }
        // A canceled job was already removed and signaled by cancel, so only the stop event is
        // left to send.
        if (job.isCanceled()) {
            send(new JobStoppedEvent(job));
            return;
        }
        lock.lock();
        try {
            // A finished job stays in the list; only cancel and remove take jobs out.
            job.stop(done);
            if (job.isDone()) {
                if (!isJobReady()) {
                    empty.signalAll();
                }
            }
            save();
        } finally {
            lock.unlock();
        }
        // The event is sent asynchronously after the lock is released.
        send(new JobStoppedEvent(job));
    }

    public Job cancel(long id) {
        lock.lock();
        try {
            Job job = getJob(id);
            if (job != null) {
                // The job is marked canceled before removal, so a worker that later calls finish
                // on it only sends the stop event.
                job.cancel();
                jobs.remove(job);
                if (!isJobReady()) {
                    empty.signalAll();
                }
                save();
            }
            return job;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes a job from the queue and returns it.
     * @param id the id of the job to remove.
     * @return the job removed, null if the job was not found.
     */
    public Job remove(long id) {
        lock.lock();
        try {
            Job job = getJob(id);
            if (job != null) {
                jobs.remove(job);
                if (!isJobReady()) {
                    empty.signalAll();
                }
                save();
            }
            return job;
        } finally {
            lock.unlock();
        }

    }

    // ////////////////////////////
    // listener sending
    // ////////////////////////////

    /**
     * Send an async event
     * @param event
     */
    public void send(IEvent event) {
        // Saves us the overhead of even using the Pub/Sub if we have no listeners
        if (getNumListeners() > 0) {
            publisher.send(event);
        }
    }

    /**
     * Send a synchronous event
     * @param event
     */
    public void sendSynch(IEvent event) {
        if (getNumListeners() > 0) {
            // Listeners run on the calling thread before this returns.
            publisher.sendSynch(event);
        }
    }

    @Override
    public void addListener(IListener listener, Class<?> eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    public void addListener(IListener listener, Class<?>... eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    @Override
    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    public int getNumListeners() {
        return publisher.getNumListeners();
    }

    public void log() {
        try {
            for (Job j : this.jobs) {
                log.info("{}.{}", this.getClass().getSimpleName(), j);
            }
        } catch (Throwable e) {
            log.warn("{}", e.toString(), e);
        }
    }

    // //////////////////////////////////////--CLASSES--////////////////////////////////////

    public static interface Listener {
        public void handleEvent(JobStartedEvent event);

        public void handleEvent(JobUpdateEvent event);

        public void handleEvent(JobStoppedEvent event);
    }

    /**
     * Event signifying that a job has been started.
     */
    public static class JobStartedEvent extends Event {

        private static final long serialVersionUID = 5279400195679268242L;

        public JobStartedEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    /**
     * Event signifying that a job has been updated.
     */
    public static class JobUpdateEvent extends Event {

        private static final long serialVersionUID = -215316469447796677L;

        public JobUpdateEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    /**
     * Event signifying that a job has been stopped.
     */
    public static class JobStoppedEvent extends Event {

        private static final long serialVersionUID = 4703947029459601888L;

        public JobStoppedEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    /**
     * Each listener is registered for all three job event types.
     */
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            publisher.addListener(l, JobStartedEvent.class, JobUpdateEvent.class, JobStoppedEvent.class);
        }
    }

}
