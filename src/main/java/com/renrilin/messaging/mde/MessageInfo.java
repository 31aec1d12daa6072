package com.renrilin.messaging.mde;

import com.renrilin.messaging.IMessage;

/**
 * Holds the message and some metadata about it.
 * 
 */
public class MessageInfo {
	private final IMessage message;
	private final int sizeOfMessageInBytes;
	/**
	 * Boxed so that null can stand for a message that was not inflated.
	 */
	private final Long inflationDurationMs;
	private final int wireSize;

	/**
	 * With no separate wire size, the wire size equals the decoded size and the inflation duration
	 * is null.
	 */
	public MessageInfo(IMessage message, int sizeOfMessageInBytes) {
		super();
		this.sizeOfMessageInBytes = sizeOfMessageInBytes;
		this.wireSize = sizeOfMessageInBytes;
		this.message = message;
		this.inflationDurationMs = null;
	}

	/**
	 * wireSize is the size before decompression, so for an inflated message it may differ from
	 * sizeOfMessageInBytes.
	 */
	public MessageInfo(IMessage message, int sizeOfMessageInBytes, Long inflationDurationMs, int wireSize) {
		super();
		this.sizeOfMessageInBytes = sizeOfMessageInBytes;
		this.message = message;
		this.inflationDurationMs = inflationDurationMs;
		this.wireSize = wireSize;
	}

	/**
	 * The size of the message.
	 */
	public int getSizeOfMessageInBytes() {
		return sizeOfMessageInBytes;
	}

	/**
	 * The message itself.
	 */
	public IMessage getMessage() {
		return message;
	}

	/**
	 * If the message was inflated, the amount of time it took to inflate it.
	 */
	public Long getInflationDurationMs() {
		return inflationDurationMs;
	}

	/**
	 * The size of the message on the wire before decompression or other encoding modifications. If the message was not
	 * encoded or compressed, then this returns the same as {@link #getSizeOfMessageInBytes()}.
	 */
	public int getWireSize() {
		return wireSize;
	}

}
