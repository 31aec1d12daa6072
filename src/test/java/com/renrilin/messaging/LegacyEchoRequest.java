/*
 * A test-only request that has both a Java-serialized form and a protobuf form, so the factory can
 * convert it to an EchoRequest and back. Only its text and request id travel in the protobuf form.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.test.MessagingTestMessages.EchoRequest;
import com.google.protobuf.Message;

/** A legacy request with a protobuf equivalent (EchoRequest names this class as its legacy type). */
public class LegacyEchoRequest extends RequestMessage implements IProtobufSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Negative id, apart from the ids the other test messages use.
	 */
	public static final short REMOTE_ID = -20001;

	String text;

	@Override
	public long getRemoteId() {
		return REMOTE_ID;
	}

	@Override
	public void fromObject(Object o) {
		// Copies only the text; the caller must pass another LegacyEchoRequest.
		text = ((LegacyEchoRequest) o).text;
	}

	@Override
	public Message toProtobuf() {
		// The request id goes into the protobuf so a converted request keeps its id.
		return EchoRequest.newBuilder().setRequestId(getRequestId()).setText(text).build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Any other protobuf type is refused with a ProtoException before the cast.
		if (!(message instanceof EchoRequest)) {
			throw new ProtoException("not an EchoRequest: " + message);
		}
		text = ((EchoRequest) message).getText();
	}
}
