package com.renrilin.queue;

import com.renrilin.utils.AWorker;

/**
 * Worker that consumes objects from a JobQueue implementation.
 * 
 * @param <Job> Some class that implements the IJob interface.
 */
public abstract class JobWorker<Job extends IJob> extends AWorker {

    /**
     * Jobs come from here, and every job taken is handed back through finish.
     */
    protected final JobQueue<Job> queue;

    /**
     * Constructor.
     * @param threadName
     * @param queue
     */
    public JobWorker(String threadName, JobQueue<Job> queue) {
        super(threadName);
        this.queue = queue;
    }

    @Override
    protected void doWork() throws Throwable {

        Job job = null;
        boolean done = false;
        job = queue.getNextJob();
        if (job != null) {
            try {
                // The finally block makes sure finish runs even when processJob throws, with done
                // still false in that case.
                done = processJob(job);
            } finally {
                queue.finish(job, done);
            }
        }
    }

    /**
     * Process one job from the queue.
     * @param job
     * @return true if the job is completed
     * @throws Throwable
     */
    protected abstract boolean processJob(Job job) throws Throwable;

    @Override
    protected boolean handleException(Throwable e) {
        if (e instanceof InterruptedException) {
            return false; // Queue is shutdown, we can exit
        }
        return true;
    }

    @Override
    public void wakeup() {
        // The interrupt is expected to surface as an InterruptedException, which handleException
        // treats as the signal to exit.
        interrupt();
    }
}
