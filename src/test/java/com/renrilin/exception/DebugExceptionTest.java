/*
 * Checks that both debug exceptions fill each "{}" from the arguments in order, take a trailing
 * Throwable argument as the cause rather than a value, and keep a cause passed explicitly; also
 * that ApplicationException keeps a status code and cause.
 */
package com.renrilin.exception;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.core.ApplicationException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DebugExceptionTest {

	@Test
	void placeholdersAreFilledAndATrailingThrowableBecomesTheCause() {
		IOException io = new IOException("disk");
		// Three arguments for two placeholders: the last one, an IOException, becomes the cause.
		DebugException checked = new DebugException("copy {} to {} failed", "a.txt", "/b", io);
		assertEquals("copy a.txt to /b failed", checked.getMessage());
		assertSame(io, checked.getCause());

		DebugRuntimeException unchecked = new DebugRuntimeException("bad id {}", 42, io);
		assertEquals("bad id 42", unchecked.getMessage());
		assertSame(io, unchecked.getCause());
	}

	@Test
	void withoutATrailingThrowableThereIsNoCauseAndAnExplicitCauseIsKept() {
		DebugRuntimeException noCause = new DebugRuntimeException("{} of {}", 1, 2);
		assertEquals("1 of 2", noCause.getMessage());
		assertNull(noCause.getCause());
		// objects holds just the two placeholder values.
		assertEquals(2, noCause.objects.size());

		IllegalStateException cause = new IllegalStateException();
		// Here the cause comes before the values and is still kept as the cause.
		DebugException explicit = new DebugException("state {}", cause, "open");
		assertEquals("state open", explicit.getMessage());
		assertSame(cause, explicit.getCause());

		ApplicationException unavailable = new ApplicationException(503, cause);
		assertEquals(503, unavailable.getStatusCode());
		assertSame(cause, unavailable.getCause());
	}
}
