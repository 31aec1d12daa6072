/*
 * Wraps a ByteBuffer and keeps a snapshot of its limit, so a caller can shrink the limit for a
 * while and then put it back with resetLimit. isEmpty compares the position against that snapshot,
 * not the live limit. free does nothing here; SharedMemoryBuffer overrides it to hand its region
 * back.
 */
package com.renrilin.nio;

import java.nio.ByteBuffer;

public class DataBuffer {

	protected final ByteBuffer buffer;
	
	private int originalLimit;

	public DataBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
		this.originalLimit = buffer.limit();
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public final int getOriginalLimit() {
		return originalLimit;
	}

	/**
	 * Call this after changing the limit on purpose, so that later resetLimit and isEmpty calls
	 * use the new value.
	 */
	public final void updateOriginalLimit() {
		this.originalLimit = buffer.limit();
	}
	
	public final void resetLimit() {
		this.buffer.limit(originalLimit);
	}

	public final boolean isEmpty() {
		return buffer.position() == originalLimit;
	}

	public void free() {
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
		builder.append("buffer = ").append(buffer);
		builder.append(", originalLimit = ").append(originalLimit);
		builder.append("]");
		return builder.toString();
	}
	
}
