/*
 * Tests two publishers, each against a Target whose handlers record what they receive.
 * QueuePublisher delivers later, so the test waits on the Target's blocking queue and checks that
 * events arrive in send order. Publisher is checked right after each send. The assertions expect a
 * Listener around a Target to call the handler whose parameter type fits the event, including
 * subtypes.
 */
package com.renrilin.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PublisherTest {

	public static class JobEvent extends Event {
		private static final long serialVersionUID = 1L;

		public JobEvent(Object source) {
			super(source);
		}
	}

	/**
	 * Extends JobEvent so the tests can check that a subtype reaches the JobEvent handler.
	 */
	public static class JobDoneEvent extends JobEvent {
		private static final long serialVersionUID = 1L;

		public JobDoneEvent(Object source) {
			super(source);
		}
	}

	public static class OtherEvent extends Event {
		private static final long serialVersionUID = 1L;

		public OtherEvent(Object source) {
			super(source);
		}
	}

	public static class Target {
		/**
		 * A blocking queue lets the asynchronous test wait with a timeout and is safe to fill from
		 * the publisher's own thread.
		 */
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();

		public void handleEvent(JobEvent e) {
			got.add("job:" + e.getSource());
		}

		public void handleOtherEvent(OtherEvent e) {
			got.add("other:" + e.getSource());
		}
	}

	@Test
	void queuePublisherDeliversEventsInOrderToTheMatchingHandlers() throws Exception {
		QueuePublisher publisher = new QueuePublisher("test");
		try {
			Target target = new Target();
			publisher.addListener(new Listener(target), JobEvent.class, OtherEvent.class);
			publisher.send(new JobEvent("a"));
			publisher.send(new OtherEvent("b"));
			publisher.send(new JobDoneEvent("c"));
			List<String> got = new ArrayList<>();
			// poll returns null after ten seconds without an event, and that null then fails the
			// list comparison.
			for (int i = 0; i < 3; i++) {
				got.add(target.got.poll(10, TimeUnit.SECONDS));
			}
			assertEquals(List.of("job:a", "other:b", "job:c"), got);
		} finally {
			// In finally, so the publisher is closed even when an assertion fails.
			publisher.closeAndWait();
		}
		assertTrue(publisher.isClosed());
	}

	@Test
	void publisherMatchesByTypeOnceEachSurvivesAFailingListenerAndForgetsRemovedOnes() {
		Publisher publisher = new Publisher();
		Target target = new Target();
		Listener listener = new Listener(target);
		IListener failing = e -> {
			throw new IllegalStateException("boom");
		};
		// Registered first and always throwing; target still getting "job:x" shows that one
		// failing listener does not stop delivery to the next.
		publisher.addListener(failing, Event.class);
		// Both Event and JobEvent match a JobDoneEvent, yet only one "job:x" is expected, so a
		// listener is called once per event.
		publisher.addListener(listener, Event.class, JobEvent.class);
		assertEquals(2, publisher.getNumListeners());

		publisher.send(new JobDoneEvent("x"));
		// Target has no handler taking a plain Event, so nothing is recorded.
		publisher.send(new Event("no handler"));
		assertEquals(List.of("job:x"), new ArrayList<>(target.got));

		// A new Listener around the same target is expected to remove the registered one, leaving
		// only the failing listener.
		publisher.removeListener(new Listener(target));
		publisher.send(new JobEvent("y"));
		assertEquals(1, target.got.size());
		assertEquals(1, publisher.getNumListeners());
	}
}
