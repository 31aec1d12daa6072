/*
 * Exercises a fixed-size ring of shared memory from which buffers are carved in order. Allocations
 * take consecutive offsets, and a request that does not fit at the end blocks until earlier space
 * is freed, then wraps to offset zero. Closing the memory fails both blocked and later
 * allocations. The helpers write by advancing a buffer's position and read back after reset().
 */
package com.renrilin.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class SharedMemoryTest {

	private static void write(DataBuffer buffer, String text) {
		buffer.getBuffer().put(text.getBytes(StandardCharsets.US_ASCII));
	}

	private static String read(SharedMemoryBuffer buffer) {
		// Rewinds to the buffer's start so every byte written is read back.
		buffer.reset();
		ByteBuffer bytes = buffer.getBuffer();
		byte[] out = new byte[bytes.remaining()];
		bytes.get(out);
		return new String(out, StandardCharsets.US_ASCII);
	}

	private static void awaitWaiting(SharedMemory memory) throws InterruptedException {
		// Polls toString() for up to 500 × 10 ms until it reports a pending request for 6 bytes,
		// so the test knows the other thread is blocked before it frees or closes anything.
		for (int i = 0; i < 500 && !memory.toString().contains("Waiting For: 6"); i++) {
			Thread.sleep(10);
		}
		assertTrue(memory.toString().contains("Waiting For: 6"), memory.toString());
	}

	@Test
	void buffersAreWrittenAndReadBackAndSpaceIsReusedInOrder() throws Exception {
		SharedMemory memory = new SharedMemory(16);
		SharedMemoryBuffer a = memory.allocate(6);
		SharedMemoryBuffer b = memory.allocate(6);
		write(a, "hello!");
		write(b, "world?");
		// Writing all 6 bytes moved the position to the limit, so nothing remains until reset().
		assertTrue(a.isEmpty());
		a.reset();
		assertFalse(a.isEmpty());
		// a occupies offsets 0 to 5, so b starts at 6, leaving only 4 of the 16 bytes at the end.
		assertEquals(6, b.getOriginalPosition());
		assertEquals("hello!", read(a));
		assertEquals("world?", read(b));

		// only 4 bytes left at the end: the next buffer waits until the first one is freed, then wraps to the start
		CompletableFuture<SharedMemoryBuffer> c = CompletableFuture.supplyAsync(() -> {
			try {
				return memory.allocate(6);
			} catch (SharedMemory.SharedMemoryClosedException e) {
				throw new IllegalStateException(e);
			}
		});
		awaitWaiting(memory);
		assertFalse(c.isDone());
		a.free();
		a.free(); // a second free is ignored
		SharedMemoryBuffer wrapped = c.get(10, TimeUnit.SECONDS);
		assertEquals(0, wrapped.getOriginalPosition());
		write(wrapped, "again.");
		assertEquals("again.", read(wrapped));
		assertEquals("world?", read(b));

		b.free();
		wrapped.free();
		assertEquals(0, memory.allocate(16).getOriginalPosition()); // all freed: starts over
	}

	@Test
	void closingReleasesWaitersWithAnError() throws Exception {
		SharedMemory memory = new SharedMemory(8);
		memory.allocate(4);
		CompletableFuture<SharedMemoryBuffer> waiter = CompletableFuture.supplyAsync(() -> {
			try {
				return memory.allocate(6);
			} catch (SharedMemory.SharedMemoryClosedException e) {
				throw new IllegalStateException(e);
			}
		});
		awaitWaiting(memory);
		memory.close();
		ExecutionException e = assertThrows(ExecutionException.class, () -> waiter.get(10, TimeUnit.SECONDS));
		// get() wraps the IllegalStateException thrown inside the task, and that exception's own
		// cause is the close error.
		assertTrue(e.getCause().getCause() instanceof SharedMemory.SharedMemoryClosedException);
		assertThrows(SharedMemory.SharedMemoryClosedException.class, () -> memory.allocate(1));
	}
}
