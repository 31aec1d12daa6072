/*
 * Routes TestBusEvents through a Guava EventBus, but only when SystemProperties.isJunitEnv is
 * true; otherwise posts are dropped and predicate-based registration throws. Each listener wraps a
 * predicate (equality with a sample, class assignability, or a match inside a collection event)
 * and releases a one-shot latch on its first match. Tests call await to block up to 30 seconds for
 * that event. reset swaps in a fresh bus, so listeners registered before it no longer receive
 * events.
 */
package com.renrilin.test;

import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class TestBus {

	private EventBus eventBus;

	public TestBus() {
		reset();
	}

	public boolean isEnabled() {
		return SystemProperties.isJunitEnv();
	}

	public void postCollectionEvent(TestBusCollectionEvent collectionEvent) {
		post(collectionEvent);
	}

	public void post(TestBusEvent event) {
		if (!isEnabled()) {
			return;
		}
		// Guava's EventBus dispatches on the posting thread, so matching listeners have counted
		// down before post returns.
		eventBus.post(event);
	}

	public void registerListener(Object object) {
		// Unlike the predicate-based register methods, this does not check isEnabled.
		eventBus.register(object);
	}

	public TestBusListener register(TestBusEvent sampleEvent) {
		return register(sampleEvent::equals);
	}

	public TestBusListener register(Class<? extends TestBusEvent> eventClz) {
		return register(event -> eventClz.isAssignableFrom(event.getClass()));
	}

	public TestBusListener registerCollection(Predicate<Object> eventMatcher) {
		// Non-collection events never match; a collection event matches when any element satisfies
		// the predicate.
		return register(event -> event instanceof TestBusCollectionEvent && ((TestBusCollectionEvent) event).collection().stream().anyMatch(eventMatcher));
	}

	private TestBusListener register(Predicate<TestBusEvent> eventMatcher) {
		if (!isEnabled()) {
			throw new RuntimeException("Listening on the test bus can only be done in an integration test!");
		}
		TestBusListener listener = new TestBusListener(eventMatcher);
		eventBus.register(listener);
		return listener;
	}

	public void reset() {
		eventBus = new EventBus("TestBus");
	}

	public static class TestBusListener {
		private static final long TIMEOUT_IN_SECONDS = 30;
		protected final Predicate<TestBusEvent> eventMatcher;
		@VisibleForTesting final CountDownLatch latch;
		TestBusEvent matchingEvent;

		private TestBusListener(Predicate<TestBusEvent> eventMatcher) {
			this.eventMatcher = eventMatcher;
			latch = new CountDownLatch(1);
		}

		@Subscribe
		public void handleEvent(TestBusEvent event) {
			if (eventMatcher.test(event)) {
				// Later matches overwrite matchingEvent while the latch stays at zero, so await
				// returns the most recent match seen.
				matchingEvent = event;
				latch.countDown();
			}
		}

		public TestBusEvent await() {
			try {
				boolean gotEvent = latch.await(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
				if (!gotEvent) {
					throw new RuntimeException("Never received TestBus event");
				}
				return matchingEvent;
			} catch (InterruptedException ex) {
				throw new RuntimeException("Interrupted while waiting for TestBus event");
			}
		}

		public boolean receivedEvent() {
			return latch.getCount() == 0;
		}
	}
}
