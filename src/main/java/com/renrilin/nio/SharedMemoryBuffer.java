/*
 * One region handed out by SharedMemory. It remembers where its slice starts and the offset that
 * releases it. free passes that offset back once and then disables itself by setting it to -1.
 * reset moves the position back to the slice start so the data can be read again.
 */
package com.renrilin.nio;

import java.nio.ByteBuffer;

public class SharedMemoryBuffer extends DataBuffer {

	private final SharedMemory sharedMemory;
	private final int originalPosition;
	private int freeIndex;

	public SharedMemoryBuffer(SharedMemory sharedMemory, ByteBuffer buffer, int freeIndex) {
		super(buffer);
		this.sharedMemory = sharedMemory;
		// ByteBuffer.wrap with an offset puts the position at the slice start, which equals
		// allocIndex when the region was allocated.
		this.originalPosition = buffer.position();
		this.freeIndex = freeIndex;
		buffer.mark();
	}

	public final int getOriginalPosition() {
		return originalPosition;
	}

	public void reset() {
		buffer.position(originalPosition);
		buffer.mark();
	}

	@Override
	public synchronized void free() {
		// The guard makes repeated calls harmless, and synchronized stops two threads from both
		// passing it.
		if (freeIndex > -1) {
			sharedMemory.free(freeIndex);
			freeIndex = -1;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append(", originalPosition = ").append(originalPosition);
		builder.append(", freeIndex = ").append(freeIndex);
		builder.append(", sharedMemory = ").append(sharedMemory);
		builder.append("]");
		return builder.toString();
	}
	
}
