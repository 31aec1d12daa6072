/*
 * Hands out slices of one fixed byte array as a circular allocator. allocate carves a region
 * starting at allocIndex and wraps it in a SharedMemoryBuffer that carries the region's end
 * offset. That buffer's free later hands the offset back, which moves freeIndex straight to it.
 * Allocation and freeing share one monitor. A caller that finds no room waits until free or close
 * notifies it, and each such wait is recorded in a WaitMonitor that appears in toString.
 */
package com.renrilin.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SharedMemory {
	
	private static final Logger log = LoggerFactory.getLogger(SharedMemory.class);

	private final byte[] b;
	/**
	 * -1 means nothing is outstanding; the next allocate then restarts both indexes at 0.
	 */
	private int allocIndex = -1;
	private int freeIndex;
	private boolean closed;
	public static final int NO_HANDLE = -2;

	private final Object[] monitor = new Object[] {};
	private final WaitMonitor waitMonitor = new WaitMonitor(10);

	public SharedMemory(int size) {
		this.b = new byte[size];
	}
	
	/**
	 * notifyAll wakes every waiting allocate; each one sees closed and throws
	 * SharedMemoryClosedException.
	 */
	public final void close() {
		closed = true;
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	public final SharedMemoryBuffer allocate(int length) throws SharedMemoryClosedException {
		assert length <= b.length : "Internal buffer too small for requested length=" + length + ", " + this;
		synchronized (monitor) {
			int waitMonitorHandle = NO_HANDLE;
			try {
				while (!closed) {
					// Allocation is ahead of the freed point. Use the tail if it fits, otherwise
					// wrap to the start when the head fits. Example: size 100, allocIndex 90,
					// freeIndex 30, length 20: the tail holds 10 and the head holds 30, so
					// allocIndex resets to 0 and the slice covers 0..20.
					if (freeIndex < allocIndex) {
						if (b.length - allocIndex >= length) {
							return wrap(length);
						} else if (freeIndex >= length) {
							// wrap around to the start of the buffer
							allocIndex = 0;
							return wrap(length);
						}
					} else if (allocIndex < freeIndex) {
						if (allocIndex == -1) {
							// nothing allocated, start over from the beginning
							allocIndex = freeIndex = 0;
							return wrap(length);
						} else if ((freeIndex - allocIndex) >= length) {
							return wrap(length);
						}
					}
					// Only the first wait of a call claims a WaitMonitor slot; later wakeups that
					// still find no room bump its count. An interrupt is swallowed and the loop
					// rechecks, so only close ends a wait without space.
					try {
						if (waitMonitorHandle == NO_HANDLE) {
							waitMonitorHandle = waitMonitor.start(length);
						} else {
							waitMonitor.waitAgain(waitMonitorHandle);
						}
						monitor.wait();
						if (log.isTraceEnabled()) {
							log.trace("SHARED MEM After waiting to allocate. {}", this);
						}
					} catch (InterruptedException e) {
						Thread.interrupted();
					}
				}
			} finally {
				// Frees the slot whether the call returns a buffer or throws. If start returned
				// WaitMonitor.EMPTY_HANDLE because every slot was busy, waitAgain and reset ignore
				// that handle.
				if (waitMonitorHandle != NO_HANDLE) {
					waitMonitor.reset(waitMonitorHandle);
				}
			}
			throw new SharedMemoryClosedException();
		}
	}

	private SharedMemoryBuffer wrap(int length) {
		// Example: allocIndex 20 and length 30 give a slice 20..50, and the buffer is told to free
		// up to 50.
		ByteBuffer buffer = ByteBuffer.wrap(b, allocIndex, length);
		allocIndex += length;
		return new SharedMemoryBuffer(this, buffer, allocIndex);
	}

	/**
	 * Called by SharedMemoryBuffer.free. If everything up to allocIndex is now freed, allocIndex
	 * goes back to -1. notify wakes a single waiter.
	 */
	final void free(int freeIndex) {
		synchronized (monitor) {
			this.freeIndex = freeIndex;
			if (allocIndex == this.freeIndex) {
				allocIndex = -1;
			}
			monitor.notify();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SharedMemory[");
		builder.append("b.length = ").append(b.length);
		builder.append(", allocIndex = ").append(allocIndex);
		builder.append(", freeIndex = ").append(freeIndex);
		builder.append(", closed = ").append(closed);
		builder.append(", waitInfo = ").append(waitMonitor);
		builder.append("]");
		return builder.toString();
	}

	public static final class SharedMemoryClosedException extends IOException {
		private static final long serialVersionUID = -8381291340300874691L;
	}
}
