package com.renrilin.messaging;

import java.io.Serializable;

/**
 * Represents a message.
 * 
 */
public interface IMessage extends Serializable {

	/**
	 * A field in an interface is implicitly public static final. Java serialization reads
	 * serialVersionUID only from the class itself, so implementing classes still need to declare
	 * their own.
	 */
	long serialVersionUID = -3222601530960049725L;

	/**
	 * @return the remote guid if this message is serialized over the wire. this returns a usable long like
	 *         12374858 or a negative long.
	 */
	long getRemoteId();

	/**
	 * This can have side effects if getRemoteId is called before setSession.
	 * 
	 * @return the session in which the message was sent/received. Returns null if there is no session tied to
	 *         this message.
	 */
	IMessageSession getSession();

	/**
	 * This can have side effects if getRemoteId is called before setSession.
	 * 
	 * @param session
	 *            sets the session in which the message is either received/sent. This method should not be
	 *            called if the message is being sent out. This is set by the messaging framework.
	 */
	void setSession(IMessageSession session);

	/**
	 * Permits the serialization of a message into bytes.
	 * 
	 * @return the serialized version of the message as a byte array.
	 */
	byte[] toBytes();

	/**
	 * Permits the serialization of a message into bytes.
	 * 
	 * @param messageArr
	 *            the result from a call to toBytes
	 */
	void fromBytes(byte[] messageArr);

	/**
	 * @return - Get an estimate for the current message length.
	 */
	int length();

	/**
	 * @return - the actual message class usable on a peer. Because message classes can be instantiated
	 *         differently on client and server, this method can be used to get the actual type of this
	 *         message.
	 */
	Class<?> getActualMessageClass();

	/**
	 * @return a calculation of the estimated size of the message. Dependent upon the messaging parameters, this may be used to control the information being passed between client and
	 * server.
	 */
	default int getMessageSizeEstimate() {
		// Counts only the fixed 16-byte object overhead. Implementations with fields should
		// override this and add their fields through MessageSizeEstimator.sizeOf.
		return MessageSizeEstimator.OBJECT_OVERHEAD_ESTIMATE;
	}

}
