/*
 * Checks JobQueue with a JobWorker consuming it. addTop puts a job at the front, and a job whose
 * processJob returns false is run again. Paused jobs are held back until resumed, and start and
 * stop events reach listeners. The queue can also pause, cancel, save and reload jobs. The last
 * test shows waitUntilCompleted waking every blocked thread when the final job is cancelled.
 */
package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.event.IEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobQueueTest {

	static class TestJob implements IJob {
		private static final long serialVersionUID = 1L;
		private final long id;
		/**
		 * stop(true) completes the job, while stop(false) returns it to pending so it can run
		 * again.
		 */
		private Status status = Status.PENDING;
		private boolean paused;

		TestJob(long id) {
			this.id = id;
		}

		public long getId() { return id; }
		public void start() { status = Status.RUNNING; }
		public void stop(boolean done) { status = done ? Status.COMPLETE : Status.PENDING; }
		public void cancel() { status = Status.CANCELED; }
		public boolean isCanceled() { return status == Status.CANCELED; }
		public boolean isRunning() { return status == Status.RUNNING; }
		public boolean isPaused() { return paused; }
		public void setPaused(boolean isPaused) { paused = isPaused; }
		public boolean isDone() { return status == Status.COMPLETE; }
	}

	/** Finishes each job on its first run, except job 99 which needs two runs. */
	static class TestWorker extends JobWorker<TestJob> {
		final List<Long> processed = new CopyOnWriteArrayList<>();

		TestWorker(JobQueue<TestJob> queue) {
			super("test-jobs", queue);
		}

		@Override
		protected boolean processJob(TestJob job) {
			processed.add(job.getId());
			// Job 99 returns false once, so it is processed twice.
			return job.getId() != 99 || processed.stream().filter(id -> id == 99).count() == 2;
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void workerRunsSubmittedJobsAndQueueTellsListeners() throws Exception {
		JobQueue<TestJob> queue = new JobQueue<>();
		List<IEvent> events = new CopyOnWriteArrayList<>();
		queue.addListener(events::add, JobQueue.JobStartedEvent.class, JobQueue.JobStoppedEvent.class);
		TestWorker worker = new TestWorker(queue);
		queue.add(new TestJob(1));
		queue.add(new TestJob(99));
		queue.addTop(new TestJob(0));
		TestJob paused = new TestJob(5);
		paused.setPaused(true);
		queue.add(paused);
		// Positions count from 1, and the queue holds 0, 1, 99, then paused 5.
		assertEquals(2, queue.getJobPositionInQueue(1));
		worker.start(true);
		// Returns with paused job 5 still queued, so paused jobs do not hold the wait open.
		queue.waitUntilCompleted();
		assertEquals(List.of(0L, 1L, 99L, 99L), worker.processed);
		assertFalse(paused.isDone());

		assertTrue(queue.resume(5));
		await(paused::isDone);
		assertEquals(5L, worker.processed.get(4));
		// Five runs of processJob (0, 1, 99, 99, 5) each give one started and one stopped event.
		await(() -> events.size() == 10);
		assertTrue(events.get(0) instanceof JobQueue.JobStartedEvent);
		assertEquals(5, events.stream().filter(e -> e instanceof JobQueue.JobStoppedEvent).count());

		worker.stop();
		worker.join();
		assertTrue(worker.isStopped());
		queue.close();
	}

	@Test
	void pausesCancelsAndPersistsJobs(@TempDir Path dir) throws Exception {
		File file = dir.resolve("jobs.ser").toFile();
		JobQueue<TestJob> queue = new JobQueue<>(file.getPath());
		queue.add(new TestJob(1));
		queue.add(new TestJob(2));
		queue.add(new TestJob(3));
		assertEquals(2, queue.getJobPositionInQueue(2));
		assertTrue(queue.pause(1));
		assertFalse(queue.pause(42));
		// Paused job 1 no longer counts ahead of job 2.
		assertEquals(1, queue.getJobPositionInQueue(2));
		assertTrue(queue.cancel(3).isCanceled());
		// Cancel returns the job marked as canceled and removes it from the queue.
		assertNull(queue.getJob(3));
		queue.save();

		JobQueue<TestJob> reloaded = new JobQueue<>(file.getPath());
		reloaded.load();
		assertEquals(2, reloaded.size());
		assertTrue(reloaded.getJob(1).isPaused());
		// getNextJob passes over paused job 1.
		assertEquals(2, reloaded.getNextJob().getId());

		queue.remove(1);
		queue.remove(2);
		queue.save();
		// Saving an empty queue deletes the file instead of writing an empty one.
		assertFalse(file.exists());
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		new JobQueue<TestJob>(file.getPath()).load();
		// Loading unreadable bytes discards the file.
		assertFalse(file.exists());
		queue.close();
		reloaded.close();
	}

	@Test
	void cancellingTheLastJobWakesEveryWaiter() throws Exception {
		JobQueue<TestJob> queue = new JobQueue<>();
		queue.add(new TestJob(1));
		List<Thread> waiters = List.of(new Thread(() -> waitFor(queue)), new Thread(() -> waitFor(queue)));
		for (Thread waiter : waiters) {
			// Daemon threads keep a waiter that never wakes from blocking JVM exit.
			waiter.setDaemon(true);
			waiter.start();
		}
		// Both threads must be blocked before the cancel, or the wake-up would not be tested.
		await(() -> waiters.stream().allMatch(w -> w.getState() == Thread.State.WAITING));
		queue.cancel(1);
		for (Thread waiter : waiters) {
			waiter.join(5000);
			assertFalse(waiter.isAlive());
		}
		queue.close();
	}

	private static void waitFor(JobQueue<TestJob> queue) {
		try {
			queue.waitUntilCompleted();
		} catch (InterruptedException e) {
			// the test fails on the waiter still being alive
		}
	}
}
