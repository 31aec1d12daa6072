/*
 * Checks that a RelativeSizedQueue around a one-slot ArrayBlockingQueue lets a consumer poll while
 * a producer is blocked in put. The producer runs on its own thread, and the test waits until that
 * thread is WAITING. It then polls and expects the blocked put to finish, which leaves exactly one
 * element.
 */
package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;

class RelativeSizedQueueTest {

	@Test
	void aBlockedPutLetsConsumersTakeFromTheQueue() throws Exception {
		RelativeSizedQueue<String> queue = new RelativeSizedQueue<>(new ArrayBlockingQueue<>(1));
		queue.put("first");
		Thread producer = new Thread(() -> {
			try {
				queue.put("second");
			} catch (InterruptedException e) {
				// the test fails on the producer still being alive
			}
		});
		// A daemon thread cannot keep the JVM alive if the put never returns.
		producer.setDaemon(true);
		producer.start();
		// Waiting for the WAITING state makes sure put is really blocked before the poll, so the
		// test covers the blocked path and not an ordinary hand-off.
		JobQueueTest.await(() -> producer.getState() == Thread.State.WAITING);

		// Running the poll preemptively with a 5 s limit turns a deadlock against the blocked put
		// into a failure instead of a hung build.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals("first", queue.poll()));
		producer.join(5000);
		assertFalse(producer.isAlive());
		assertEquals(1, queue.size());
	}
}
