/*
 * Checks EventStateMachine. Each (event, from-state) pair is registered with a callback and a
 * target state. processEvents runs the callback, moves to the target, and then processes any event
 * the callback returns. An event with no transition from the current state throws
 * IllegalStateException and leaves the state unchanged. Registering the same pair twice is
 * refused, and so is a callback that calls processEvents again, which leaves the machine usable
 * afterwards.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.utils.EventStateMachine.Event;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class EventStateMachineTest {

	enum State { IDLE, RUNNING, STOPPED }

	enum Ev { START, STOP, CLEANUP }

	@Test
	void movesOnlyOnAllowedEvents() {
		EventStateMachine<Ev, State> machine = new EventStateMachine<>(State.IDLE);
		List<String> seen = new ArrayList<>();
		machine.registerTransitionCallback(Ev.START, State.IDLE, e -> {
			seen.add("start");
			return Optional.empty();
		}, State.RUNNING);
		// STOP is followed by a CLEANUP event that the machine processes in the STOPPED state
		machine.registerTransitionCallback(Ev.STOP, State.RUNNING, e -> {
			seen.add("stop");
			return Optional.of(new Event<>(Ev.CLEANUP));
		}, State.STOPPED);
		machine.registerTransitionCallback(Ev.CLEANUP, State.STOPPED, e -> {
			seen.add("cleanup");
			return Optional.empty();
		}, State.IDLE);
		// The (START, IDLE) pair is already taken, so registering it again is refused even with
		// another target.
		assertThrows(IllegalArgumentException.class, () -> machine.registerTransitionCallback(Ev.START, State.IDLE, e -> Optional.empty(), State.IDLE));

		// No STOP transition leaves IDLE, so the event is refused and the state stays IDLE.
		assertThrows(IllegalStateException.class, () -> machine.processEvents(new Event<>(Ev.STOP)));
		assertTrue(machine.isInState(State.IDLE));
		machine.processEvents(new Event<>(Ev.START));
		assertTrue(machine.isInState(State.RUNNING));
		assertThrows(IllegalStateException.class, () -> machine.processEvents(new Event<>(Ev.START)));
		assertTrue(machine.isInState(State.RUNNING));
		machine.processEvents(new Event<>(Ev.STOP));
		// STOP moves RUNNING to STOPPED, and the CLEANUP it returns then moves STOPPED to IDLE,
		// all within one processEvents call.
		assertTrue(machine.isInState(State.IDLE));
		assertEquals(List.of("start", "stop", "cleanup"), seen);
		// Processing events records a last event time greater than zero.
		assertTrue(machine.getLastEventTime() > 0);
	}

	@Test
	void refusesReentryFromACallback() {
		EventStateMachine<Ev, State> machine = new EventStateMachine<>(State.IDLE);
		machine.registerTransitionCallback(Ev.START, State.IDLE, e -> {
			// STOP from IDLE is registered below, so the refusal here comes from re-entry, not
			// from a missing transition.
			machine.processEvents(new Event<>(Ev.STOP));
			return Optional.empty();
		}, State.RUNNING);
		machine.registerTransitionCallback(Ev.STOP, State.IDLE, e -> Optional.empty(), State.STOPPED);
		assertThrows(IllegalStateException.class, () -> machine.processEvents(new Event<>(Ev.START)));
		// START's move to RUNNING did not happen, because its callback threw.
		assertTrue(machine.isInState(State.IDLE));
		machine.processEvents(new Event<>(Ev.STOP)); // not left stuck in "processing"
		assertTrue(machine.isInState(State.STOPPED));
	}
}
