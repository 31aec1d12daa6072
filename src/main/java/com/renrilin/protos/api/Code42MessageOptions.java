package com.renrilin.protos.api;

import com.renrilin.protos.shared.common.MessageOptionsProto;
import com.renrilin.protos.shared.common.MessageOptionsProto.MessageOptionsDefinition;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;

/**
 * The messaging options of one protobuf message type, read from the (renrilin.shared.common.message_options) option
 * of its descriptor: its wire uid, whether it is a request or a response, its priority, compression and the legacy
 * message it stands for.
 */
public class Code42MessageOptions {

	private final Class<? extends Message> clazz;
	private final short messageUid;
	private final boolean request;
	private final boolean response;
	private final boolean highPriority;
	private final CompressionType compressionType;
	private final String legacyTypeName;

	Code42MessageOptions(Class<? extends Message> clazz, MessageOptionsDefinition definition) {
		// The option field is wider than 16 bits, so the cast round-trip refuses values that do
		// not fit. For example, 40000 casts to -25536 and is refused, while -5 is kept. Zero is
		// refused as a uid.
		if (definition.getMessageUid() == 0 || definition.getMessageUid() != (short) definition.getMessageUid()) {
			throw new IllegalArgumentException("Invalid message_uid " + definition.getMessageUid() + " on "
					+ clazz.getName() + "; it must be a non-zero 16 bit value");
		}
		this.clazz = clazz;
		this.messageUid = (short) definition.getMessageUid();
		this.request = definition.getIsRequest();
		this.response = definition.getIsResponse();
		this.highPriority = definition.getHighPriority();
		// A compression value without an enum mapping throws here, so the whole registry fails to
		// build.
		this.compressionType = CompressionType.fromProto(definition.getCompressionType());
		// An unset string option reads as empty. It is stored as null so that callers test only
		// for null.
		this.legacyTypeName = definition.getLegacyTypeName().isEmpty() ? null : definition.getLegacyTypeName();
	}

	/**
	 * @return the options declared on the message's descriptor, or null if it declares none
	 */
	static Code42MessageOptions read(Class<? extends Message> clazz, Descriptor descriptor) {
		// A message without the option gets null and is left out of the registry.
		if (!descriptor.getOptions().hasExtension(MessageOptionsProto.messageOptions)) {
			return null;
		}
		return new Code42MessageOptions(clazz, descriptor.getOptions().getExtension(MessageOptionsProto.messageOptions));
	}

	public short getMessageUid() {
		return messageUid;
	}

	public boolean isRequest() {
		return request;
	}

	public boolean isResponse() {
		return response;
	}

	public boolean isHighPriority() {
		return highPriority;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public Class<? extends Message> getClazz() {
		return clazz;
	}

	/**
	 * @return the canonical class name of the legacy message this one stands for, or null
	 */
	public String getLegacyTypeName() {
		return legacyTypeName;
	}

	@Override
	public String toString() {
		return "Code42MessageOptions [uid=" + messageUid + ", class=" + clazz.getSimpleName() + ", request=" + request
				+ ", response=" + response + ", highPriority=" + highPriority + ", compression=" + compressionType
				+ (legacyTypeName != null ? ", legacyTypeName=" + legacyTypeName : "") + "]";
	}
}
