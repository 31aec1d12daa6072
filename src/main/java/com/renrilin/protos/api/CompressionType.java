package com.renrilin.protos.api;

import com.renrilin.protos.shared.common.MessageOptionsProto.MessageCompressionType;

/**
 * How a message's bytes are compressed on the wire, as its message options declare.
 */
public enum CompressionType {
	NONE,
	DEFLATE;

	/**
	 * @return the compression type named by a message's options
	 */
	public static CompressionType fromProto(MessageCompressionType type) {
		switch (type) {
		case MESSAGE_COMPRESSION_NONE:
			return NONE;
		case MESSAGE_COMPRESSION_DEFLATE:
			return DEFLATE;
		// Unrecognized and newly added proto values land here and fail rather than falling back to
		// NONE.
		default:
			throw new IllegalArgumentException("Unknown message compression type " + type);
		}
	}
}
