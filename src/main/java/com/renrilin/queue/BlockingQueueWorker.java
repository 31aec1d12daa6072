/*
 * Each doWork call takes one entry from the shared BlockingQueue, blocking until one is available,
 * and passes it to the subclass's handle. wakeup interrupts the thread so a blocked take returns
 * early. The InterruptedException is swallowed, so doWork then returns normally without handling
 * anything.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.util.concurrent.BlockingQueue;

/**
 * A worker that processes elements of a queue in a separate thread of execution.
 */
public abstract class BlockingQueueWorker<T> extends AWorker {
	private static final Logger log = LoggerFactory.getLogger(BlockingQueueWorker.class);
	
	private BlockingQueue<T> queue;
	
	public BlockingQueueWorker(String threadName, BlockingQueue<T> queue) {
		super(threadName);
		this.queue = queue;
	}
	
	@Override
	protected void doWork() throws Throwable {
		try {
			T queueEntry = queue.take();
			handle(queueEntry);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	@Override
	protected boolean handleException(Throwable e) {
		log.warn("Problem in BlockingQueueWorker {}", getThreadName(), e);
		return true;
	}
	
	protected abstract void handle(T entry);
	
	@Override
	public void wakeup() {
		interrupt();
	}

}
