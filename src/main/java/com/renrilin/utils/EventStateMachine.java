package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;

/*
 * State machine which processes events through a callback in a given state. New state can be determined at runtime.
 * Intended to ease use by only allowing one event to be processed at a time. A callback may return a follow-up event
 * which the state machine then processes. If processEvents is called again while processing an event, it will throw
 * an IllegalStateException. 
 */
public class EventStateMachine<E,S> {
	private final static Logger log = LoggerFactory.getLogger(EventStateMachine.class);

	// used to pass events into state machine with stack trace
	public static class Event<ET> {
		private final ET eventType;
		/**
		 * Created with the event so its stack trace shows where the event was raised; it is
		 * attached as the cause of any exception about this event.
		 */
		private final Throwable throwable = new Throwable();

		public Event(ET eventType) {
			this.eventType = eventType;
		}

		public ET getEventType() {
			return eventType;
		}

		@Override
		public String toString() {
			return eventType.toString();
		}

		public Throwable getThrowable() {
			return throwable;
		}
	}

	/*
	 * Callback which consumes an event and optionally produces another event that is to be processed by the state 
	 * machine. Callback is only called in a given state and after processing state will transition to new state (possibly
	 * same state).
	 */
	@FunctionalInterface
	public interface EventCallback<A> {
		public Optional<A> processEvent(A event);
	}

	@GuardedBy("this") private S state;
	@GuardedBy("this") private boolean processingEvents = false;
	/**
	 * Keyed by event type plus current state; the value holds the callback and the state to enter
	 * after it.
	 */
	@GuardedBy("this") private Map<Pair<E, S>, Pair<EventCallback<Event<E>>, S>> eventStateFunction = new HashMap<>();
	@GuardedBy("this") private long lastEventTime = 0;

	public EventStateMachine(S initialState) {
		this.state = initialState;
	}

	/**
	 * Maps an event and a state to an event processor callback and new state.
	 * @param event The incoming event
	 * @param currentState Current state to begin callback execution
	 * @param callback callback function for processing event
	 * @param nextState state after callback returns
	 * @throws IllegalArgumentException if pair of event and state already registered
	 */
	public synchronized void registerTransitionCallback(E event, S currentState, EventCallback<Event<E>> callback, S nextState) {
		final Pair<E, S> key = new Pair<>(event, currentState);

		if (eventStateFunction.containsKey(key))
			throw new IllegalArgumentException("Attempt to register callback with duplicate event - state pair.  event=" + event + " state=" + currentState);

		eventStateFunction.put(key, new Pair<>(callback, nextState));
	}

	/**
	 * Process incoming event and each follow-up event returned by the callbacks until none is returned.
	 * The state machine cannot be reentered if this function is called again from the callback.
	 * @param event Incoming event
	 * @throws IllegalStateException if no callback defined or if reentrant call is made to process events
	 */
	public synchronized void processEvents(Event<E> event) {
		Optional<Event<E>> optionalEvent = Optional.of(event);

		// Synchronized locks are reentrant, so a callback on the same thread would get past the
		// lock; this flag is what rejects that call.
		if (processingEvents) {
			throw new IllegalStateException("processEvents cannot be called from callback", event.getThrowable());
		}

		processingEvents = true;
		try {
			while (optionalEvent.isPresent()) {
				final Event<E> eventToProcess = optionalEvent.get();
				final Pair<EventCallback<Event<E>>, S> stateTransition = 
					eventStateFunction.get(new Pair<>(eventToProcess.getEventType(), state));
				// An unmapped event throws without changing state, and any follow-up events still
				// pending are dropped.
				if (stateTransition == null) {
					log.warn("Event {} received in state {}", eventToProcess, state.toString());
						if (log.isDebugEnabled()) eventStateFunction.forEach((key, value) ->
						log.debug("{}, {} -> {}", key.getOne(), key.getTwo(), value.getTwo()));
				
					throw new IllegalStateException("No callback for event " + eventToProcess + " in state " + state, eventToProcess.getThrowable());
				}

				// Stamped before the callback runs, so it updates even when the callback throws.
				lastEventTime = Time.getNowInMillis();

				log.debug("processing event {} in state {} (-> {})", eventToProcess, state, stateTransition.getTwo());
				optionalEvent = stateTransition.getOne().processEvent(eventToProcess);

				// The state changes only after the callback returns. If it throws, the old state
				// stays and the finally block clears the flag.
				state = stateTransition.getTwo();
			}
		} finally {
			processingEvents = false;
		}
	}
	
	public synchronized boolean isInState(S expectedState) {
		// Throws NullPointerException if the machine was created with a null initial state.
		return state.equals(expectedState);
	}

	public synchronized long getLastEventTime() {
		return lastEventTime;
	}
}
