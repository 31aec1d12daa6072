/*
 * A test-only response that has both a Java-serialized form and a protobuf form, so the factory
 * can convert it to an EchoResponse and back. Only its text and request id travel in the protobuf
 * form.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.test.MessagingTestMessages.EchoResponse;
import com.google.protobuf.Message;

/** A legacy response with a protobuf equivalent (EchoResponse names this class as its legacy type). */
public class LegacyEchoResponse extends ResponseMessage implements IProtobufSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Follows the request's id, -20001.
	 */
	public static final short REMOTE_ID = -20002;

	String text;

	@Override
	public long getRemoteId() {
		return REMOTE_ID;
	}

	@Override
	public void fromObject(Object o) {
		// Copies only the text; the caller must pass another LegacyEchoResponse.
		text = ((LegacyEchoResponse) o).text;
	}

	@Override
	public Message toProtobuf() {
		// Carries the request id so the converted response still answers the right request.
		return EchoResponse.newBuilder().setRequestId(getRequestId()).setText(text).build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Casts without a type check, so a message of another type ends in a ClassCastException.
		text = ((EchoResponse) message).getText();
	}
}
