package com.renrilin.messaging;

/**
 * The receiver of all messages from the framework.
 * 
 */
public interface IMessageReceiver {

	/**
	 * Receives a message delivered by the framework.
	 * 
	 * @param message
	 *            the inbound request or response.
	 */
	void receiveMessage(IMessage message);
}
