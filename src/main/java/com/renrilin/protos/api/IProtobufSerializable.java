package com.renrilin.protos.api;

import com.google.protobuf.Message;

/**
 * An object that has a protobuf form: it writes itself to a message and reads itself back from one.
 */
public interface IProtobufSerializable {

	Message toProtobuf();

	/**
	 * Throws ProtoException when the message cannot be read into this object.
	 */
	void fromProtobuf(Message message) throws ProtoException;
}
