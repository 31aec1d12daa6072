package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queue of prioritized work items that are performed in a background worker thread instead of the caller's thread. If
 * all worker threads are busy, the work item will be queued and the current thread will return instead of blocking
 * until a worker thread is available. Priority of queue is first based on ABackgroundWork.getPriority() then is
 * represented by enqueue time.
 */
public class BackgroundWorkQueue {

	private final Logger log;
	private final String name;

	private final List<BackgroundWorker> workers = new ArrayList<BackgroundWorkQueue.BackgroundWorker>();
	private volatile boolean closed;

	protected final BlockingQueue<ABackgroundWork> queue;

	// Original number of workers for this queue
	private final int numWorkers;

	private final boolean telemetryEnabled = SystemProperties.getOptionalBoolean("c42.telemetry.validation", true);

	// If maxWorkers is set, then the initial number of workers is kept until all
	// workers are
	// busy. If all workers are busy an additional worker is started and added
	// to the set of workers. We stop adding workers once the maxWorkers value
	// is reached.
	private int maxWorkers = 0;

	/**
	 * Zero-length array used only as the lock guarding lastEnqueueTimestamp.
	 */
	private final Object[] enqeueTimestampMonitor = new Object[0];
	private long lastEnqueueTimestamp;

	private AtomicInteger busyWorkerCount = new AtomicInteger(0);

	// keep track of remaining worker count during close
	private AtomicInteger shutdownWorkerCount = new AtomicInteger(0);

	/**
	 * Starts numWorkers threads right away, all taking from the same queue.
	 */
	protected BackgroundWorkQueue(String name, int numWorkers, BlockingQueue<ABackgroundWork> queue) {
		this.name = "BWQ-" + name + "::";
		this.log = LoggerFactory.getLogger(BackgroundWorkQueue.class, this.name);
		this.numWorkers = numWorkers;
		this.queue = queue;
		for (int i = 0; i < numWorkers; i++) {
			addWorker();
		}

		this.log.info("Initialized - numWorkers={}", numWorkers);
	}

	public BackgroundWorkQueue(String name, int numWorkers) {
		// 25 is only the initial capacity; order comes from BackgroundWorkComparator.
		this(name, numWorkers, new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator()));
	}

	// Only call from within a synchronized{workers} block
	private void addWorker() {
		if (closed) {
			log.info("Refusing to add worker since background work queue is closed");
			return;
		}
		BackgroundWorker worker = createWorker();
		this.workers.add(worker);
		new Thread(worker, this.name + "-" + this.workers.size()).start();
	}

	protected BackgroundWorker createWorker() {
		return new BackgroundWorker(this.queue);
	}

	public void setMaxWorkers(int maxWorkers) {
		synchronized (workers) {
			// maxWorkers may not go below numWorkers. The default of 0 means the pool never grows.
			if (maxWorkers < this.numWorkers) {
				throw new RuntimeException("Invalid max workers! maxWorkers=" + maxWorkers + ", numWorkers="
						+ this.numWorkers);
			}
			if (maxWorkers != this.maxWorkers) {
				int oldMaxWorkers = this.maxWorkers;
				this.maxWorkers = maxWorkers;
				log.info("maxWorkers changed from {} to {}", oldMaxWorkers, this.maxWorkers);
			}
		}
	}

	public int getMaxWorkers() {
		synchronized (workers) {
			return maxWorkers;
		}
	}

	public int getNumBusyWorkers(){
		return busyWorkerCount.get();
	}

	/**
	 * Sends one StopWork per worker. Any worker that wakes on one sees closed and leaves its loop.
	 * Pending items are not run or removed.
	 */
	public void close() {
		synchronized (workers) {
			if (!closed) {
				int workerCount = workers.size();
				log.info("Shutting down: size={}, #busy={}, #workers={}", queue.size(), busyWorkerCount.get(),
						workerCount);
				closed = true;
				// Must come before the StopWork enqueues, because enqueue calls
				// expandWorkersIfNecessary and would otherwise start threads for them.
				this.maxWorkers = 0; // no more worker expansion when closing
				// Each worker decrements this on exit, and the last one logs that all have shut
				// down.
				shutdownWorkerCount.set(workerCount);
				for (int i = 0; i < workerCount; i++) {
					this.enqueue(new StopWork());
				}
				this.workers.clear();
			}
		}
	}

	public int size() {
		return queue.size();
	}

	public String getName() {
		return this.name;
	}

	public boolean isClosed() {
		return closed;
	}

	public int getWorkerCount() {
		synchronized (workers) {
			return this.workers.size();
		}
	}

	public ABackgroundWork[] clear() {
		ABackgroundWork[] copy = this.queue.toArray(new ABackgroundWork[this.queue.size()]);
		this.queue.clear();
		return copy;
	}

	/**
	 * Enqueue a work item for later execution as a background work
	 * 
	 * @param work
	 */
	public void enqueue(ABackgroundWork work) {
		long next = getNextEnqueueTimestamp();
		work.setEnqueueTimestamp(next);
		queue.offer(work);
		if (queue.size() > 1) {
			log.info("after enqueue - size={}, #busy={}, #workers={}", queue.size(), busyWorkerCount.get(),
					workers.size());
		}
		this.log.debug("work={}", work);
		expandWorkersIfNecessary();
		if (telemetryEnabled) {
			this.log.info("time={}, queueSize={}, itemType={}, overflowFlag={}, {}={}", Time.getNowInMillis(),
					queue.size(), work.getClass(), busyWorkerCount.get() >= workers.size(), work.getIdTag(), work.getId());
		}
	}

	/**
	 * Does nothing unless maxWorkers > 0. The counts are read without the lock and rechecked under
	 * it.
	 */
	protected void expandWorkersIfNecessary() {
		if (maxWorkers > 0) {
			int currentBusyWorkerCount = busyWorkerCount.get();
			// Only add a worker when every current worker is busy and the limit allows another one
			int workerCount = workers.size();
			// For example, with 3 workers, 3 busy and maxWorkers 5, a fourth thread is started.
			if (currentBusyWorkerCount >= workerCount && workerCount < maxWorkers) {
				// addWorker refuses to add workers once the queue is closed
				synchronized (workers) {
					// check again in case this changed... likely not much contention though
					if (workers.size() < maxWorkers) {
						addWorker();
						log.debug("after enqueue, adding worker. #workers={}, #busy={}, maxWorkers={}", workers.size(),
								currentBusyWorkerCount, maxWorkers);
					}
				}
			}
		}
	}

	/**
	 * Values strictly increase, so equal-priority items keep FIFO order. Two enqueues in
	 * millisecond 1000 get 1000 and 1001. If the clock goes back, counting continues from the last
	 * value + 1.
	 */
	private long getNextEnqueueTimestamp() {
		synchronized (enqeueTimestampMonitor) {
			long ts = Time.getNowInMillis();
			if (ts > lastEnqueueTimestamp) {
				lastEnqueueTimestamp = ts;
			} else {
				lastEnqueueTimestamp += 1;
			}
			return lastEnqueueTimestamp;
		}
	}

	protected class BackgroundWorker implements Runnable {

		protected BlockingQueue<ABackgroundWork> myQueue;
		protected ABackgroundWork work;

		public BackgroundWorker(BlockingQueue<ABackgroundWork> queue) {
			myQueue = queue;
		}

		@Override
		public void run() {
			Thread thread = Thread.currentThread();
			// closed is volatile, so a close() from another thread is seen after the current item.
			while (!closed) {
				try {
					work = myQueue.take();

					if (telemetryEnabled) {
						log.info("time={}, queueSize={}, itemType={}, durationQueued={}, {}={}",
								new Object[] { Time.getNowInMillis(), queue.size(), work.getClass(),
										Time.getNowInMillis() - work.getEnqueueTimestamp(), work.getIdTag(),
										work.getId() });
					}

					// processWork increments busyWorkerCount and the finally below decrements it
					// only when work is non-null. An interrupted take leaves work null, so the
					// count stays balanced.
					if (work != null) {
						if (telemetryEnabled) {
							log.info("time={}, itemType={}, {}={}", Time.getNowInMillis(), work.getClass(),
									work.getIdTag(), work.getId());
						}
						processWork(thread);
					}
				} catch (Exception e) {
					log.warn("{} Unexpected exception in BackgroundWorkQueue {}, {}", name, this, e.toString(), e);
				} finally {
					if (work != null) {
						if (telemetryEnabled) {
							log.info("time={}, result={}, duration={}, {}={}", new Object[] { Time.getNowInMillis(),
									ABackgroundWork.ResultCode.get(work.getResultCode()), work.getDurationTime(),
									work.getIdTag(), work.getId() });
						}
						busyWorkerCount.decrementAndGet();
						// Makes sure we don't keep a reference to the work we just worked on
						// Probably not necessary, but just good practice.
						work = null;
					}
				}

			}
			int left = shutdownWorkerCount.decrementAndGet();
			if (left == 0) {
				log.info("All background workers have shutdown");
			}

			log.debug("{} BackgroundWorker finished..{}", name, this);
		}

		/**
		 * The thread name carries the work id only while performWork runs and is restored even if
		 * it throws.
		 */
		protected void processWork(Thread thread) {
			busyWorkerCount.incrementAndGet();
			boolean valid = work.isValid();
			if (valid) {
				long start = System.currentTimeMillis();
				String originalThreadName = thread.getName();
				try {
					thread.setName(originalThreadName + "_" + work.getId());
					work.performWork();
				} finally {
					thread.setName(originalThreadName);
				}
				// Only valid work gets a duration; skipped work keeps 0.
				long duration = System.currentTimeMillis() - start;
				work.setDurationTime(duration);
				log.debug("Completed work - duration(ms)={}, {}", duration, this);
			} else {
				log.debug("Skipping invalid work. {}", this);
			}
			log.debug("after dequeue - size={}, #busy={}, {}", myQueue.size(), busyWorkerCount.get(), this);
		}

		public String toString() {
			return Thread.currentThread().getName() + "; " + work;
		}
	}

	/**
	 * Higher priority sorts first; equal priorities sort by earlier enqueue timestamp. Priority 5
	 * comes before 3, and among two 5s, timestamp 1000 comes before 1001.
	 */
	static class BackgroundWorkComparator implements Comparator<ABackgroundWork> {

		public int compare(ABackgroundWork o1, ABackgroundWork o2) {
			int p1 = o1.getPriority();
			int p2 = o2.getPriority();

			// Explicit comparisons avoid the overflow that p2 - p1 would hit, such as
			// Integer.MAX_VALUE against a negative priority.
			int compare = (p1 > p2) ? -1 : ((p1 == p2) ? 0 : 1);

			if (compare == 0) {
				long t1 = o1.getEnqueueTimestamp();
				long t2 = o2.getEnqueueTimestamp();

				compare = (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
			}

			return compare;
		}
	}

	/**
	 * This is a dummy work item (with highest priority) used to wake up worker threads so they can respond to a closed
	 * state.
	 * 
	 */
	private static class StopWork extends ABackgroundWork {

		public int getPriority() {
			// Maximum priority puts it ahead of any pending work.
			return Integer.MAX_VALUE;
		}

		public boolean isValid() {
			return true;
		}

		public void performWork() {
		}

		@Override
		public String getId() {
			return "StopWork";
		}
	}

	/**
	 * Logs a snapshot of the queued items while holding the workers lock.
	 */
	public void log() {
		synchronized (workers) {
			Object[] objects = queue.toArray();
			log.info("================ {} - #items={} ================", name, objects.length);
			log.info("numWorkers={}", numWorkers);
			if (maxWorkers > 0) {
				log.info("maxWorkers={}", maxWorkers);
				log.info("workerCount={}", workers.size());
			}
			int busyWorkerCountForLog = busyWorkerCount.get();
			if (busyWorkerCountForLog > 0) {
				log.info("busyWorkerCount={}", busyWorkerCountForLog);
			}
			for (Object object : objects) {
				log.info("BWQ item: {}", object);
			}
		}
	}

}
