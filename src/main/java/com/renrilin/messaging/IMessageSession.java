package com.renrilin.messaging;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.messaging.message.IRequestMessage;

import java.io.Closeable;
import java.time.Duration;
import java.util.concurrent.Future;

/**
 * Represents a messaging pipe between two messaging peers.
 * 
 */
public interface IMessageSession extends Closeable {

	/**
	 * Closes the message sessions and ensures that messaging cannot be used any longer
	 */
	@Override
	@Deprecated
	void close();

	/**
	 * Closes the message sessions and ensures that messaging cannot be used any longer. Caused by Throwable
	 * and accompanying reason
	 * 
	 * @param reason
	 *            - Reason the messaging session is closing
	 * @param error
	 *            - The throwable that caused the messaging session to close
	 */
	void close(String reason, Throwable error);

	/**
	 * Closes the message sessions and ensures that messaging cannot be used any longer. Use when a throwable
	 * is not available as a reference
	 * 
	 * @param reason
	 *            - Reason the messaging session is closing
	 */
	void close(String reason);

	/**
	 * @return The time in millis that the session was opened.
	 */
	long getStartedTime();

	/**
	 * @return If this client is the client who accept this connection.
	 */
	boolean isAcceptor();

	/**
	 * @return if this client initiated the connection to the server.
	 */
	boolean isInitiator();

	/**
	 * @return the session id of this messaging session. Can be used by the client and the server to uniquely
	 *         identify a session. This session id will differ from the JVM session id.
	 */
	long getSessionId();

	/**
	 * This cipher pair object is used to encrypt and decrypt bytes on the sender side.
	 * 
	 * @return The cipher pair that is used to encrypt messages between these two messaging peers.
	 */
	@Deprecated
	ICipherPair getSessionCipherPair();

	/**
	 * @return the last time the session read or wrote in millis
	 */
	long getLastActivityTime();

	/**
	 * @return the last time the session read in millis
	 */
	long getLastReadTime();

	/**
	 * @return the last time the session wrote in millis
	 */
	long getLastWriteTime();

	/**
	 * @return true if and only if this session is open, is in an active state and can send / receive messages
	 */
	boolean isActive();

	/**
	 * Attempts to send a message to the peer through this session. The message will be serialized and queued
	 * for delivery. Use IMessageSession#close() to shutdown the session.
	 * 
	 * @param message
	 *            to be sent over the the peer through this session.
	 * @return false if the failure was purely due to the desired send queue size not yet being met. true
	 *         otherwise (upon success or if failure was due to anything else)
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 */
	boolean trySendMessage(IMessage message) throws MessageException;

	/**
	 * Attempts to send a message to the peer through this session. The message will be serialized and queued
	 * for delivery. Use IMessageSession#close() to shutdown the session.
	 * 
	 * @param message
	 *            to be sent over the the peer through this session.
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 */
	void sendMessage(IMessage message) throws MessageException;

	/**
	 * Attempts to send a message to the peer through this session. The message will be serialized and queued
	 * for delivery. Use IMessageSession#close() to shutdown the session.
	 *
	 *
	 * @param message
	 *            to be sent over the the peer through this session.
	 * @param timeout
	 *            how long the caller is willing to wait for the message to be accepted by the send queue.
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 * @throws MessageSendTimeoutException
	 *             when it is taking too long to queue up the message to be sent.
	 */
	default void sendMessage(IMessage message, Duration timeout) throws MessageException, MessageSendTimeoutException {
		// This default is for sessions without a timed send. Callers get
		// UnsupportedOperationException rather than MessageException or
		// MessageSendTimeoutException, so code that depends on the timeout needs a session type
		// that overrides this.
		throw new UnsupportedOperationException();
	}

	/**
	 * Attempts to send a message to the peer through this session. The message will be queued for delivery.
	 * Use IMessageSession#close() to shutdown the session. A Future is returned that can be used to wait for
	 * the message to be delivered and to receive any Exception encountered.
	 * 
	 * This method returns immediately and will not block the current thread as the message send is handled
	 * asynchronically.
	 * 
	 * Use allOf or anyOf to get the result of multiple futures.
	 * 
	 * Future<T> result = sendMessageWithFuture(message); try { result.get(); } catch (ExecutionException ee) {
	 * throw ee.getCause(); } catch (InterruptedException ie) { throw new RuntimeException(ie); }
	 * 
	 * A listener can check the state of a future by using
	 * 
	 * if (result.isCancelled()) processResult = "Message has been cancelled"; else if (result.isDone())
	 * processResult = "Message has done"; else processResult = "Message is still pending";
	 * 
	 * @param message
	 *            to be sent over the the peer through this session.
	 * @return a future that can be used to determine if the message has been delivered and if any exceptions
	 *         were encountered.
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 */
	Future<Void> sendMessageWithFuture(IMessage message) throws MessageException;

	/**
	 * Sends a message to the peer through this session. The message will be queued for delivery. Use
	 * IMessageSession#close() to shutdown the session. A Future is returned that can be used to wait for the
	 * message to be delivered and to receive any Exception encountered.
	 * 
	 * This method returns immediately and will not block the current thread as the message send is handled
	 * asynchronically.
	 * 
	 * Use allOf or anyOf to get the result of multiple futures.
	 * 
	 * Future<T> result = sendMessageWithFuture(message); try { result.get(); } catch (ExecutionException ee) {
	 * throw ee.getCause(); } catch (InterruptedException ie) { throw new RuntimeException(ie); }
	 * 
	 * A listener can check the state of a future by using
	 * 
	 * if (result.isCancelled()) processResult = "Message has been cancelled"; else if (result.isDone())
	 * processResult = "Message has done"; else processResult = "Message is still pending";
	 *
	 *
	 * @param message
	 *            to be sent over the the peer through this session.
	 * @param timeout
	 *            how long the caller is willing to wait for the message to be accepted by the send queue.
	 * @return a future that can be used to determine if the message has been delivered and if any exceptions
	 *         were encountered.
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 * @throws MessageSendTimeoutException
	 *             when it is taking too long to queue up the message to be sent.
	 */
	default Future<Void> sendMessageWithFuture(IMessage message, Duration timeout) throws MessageException, MessageSendTimeoutException {
		// Same default as the timed sendMessage: it throws UnsupportedOperationException unless
		// the session overrides it. No Future is returned and nothing is queued.
		throw new UnsupportedOperationException();
	}

	/**
	 * Attempts to send a message to the peer through this session. The message will be serialized and queued
	 * for delivery. This method returns immediately and will not block the current thread as the message send
	 * is handled asynchronically. The response will be sent back on the thread that the request was originally
	 * sent on so use wisely.
	 * 
	 * @param request
	 *            to send over the the peer through this session.
	 * @param messageHandler
	 *            the callback to handle the response.
	 * @param context
	 *            other temporary contextual objects needed during unpacking the packed message.
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 */
	void sendRequest(IRequestMessage request, IMessageReceiver messageHandler, Object context)
		throws MessageException;

	/**
	 * Attempts to send a message to the peer through this session. The message will be serialized and queued
	 * for delivery. This method returns immediately and will not block the current thread as the message send
	 * is handled asynchronically. The response will be sent back on the thread that the request was originally
	 * sent on so use wisely.
	 * 
	 * @param request
	 *            to send over the the peer through this session.
	 * @param messageHandler
	 *            the callback to handle the response.
	 * @param context
	 *            other temporary contextual objects needed during unpacking the packed message.
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 */
	void sendRequest(IRequestMessage request, IMessageReceiverProxyTarget messageHandler, Object context)
		throws MessageException;

	/**
	 * Tell the receiver that the request has failed.
	 * 
	 * @param request
	 *            to send the failure message.
	 * @throws MessageException
	 *             when the message has failed to send after the message service has exhausted all attempts.
	 */
	void requestFailed(IRequestMessage request) throws MessageException;

	/**
	 * Determine whether the message session has been closed.
	 * 
	 */
	boolean isClosed();

	/**
	 * Returns the message context for the given requestId or null if one has not been saved.
	 */
	MessageContext getMessageContext(long requestId);

	/**
	 * Remove the message context associated with this request id.
	 * 
	 * @param requestId
	 *            to remove.
	 */
	void removeMessageContext(long requestId);

	/**
	 * Returns a long which can be used to refer to the peer on the other end of the channel.
	 * 
	 * @return -1 if the NodeGuid has not yet been established.
	 */
	long getRemotePeerGuid();

	/**
	 * @return true if this connection is from a local network
	 */
	boolean isSiteLocal();

	/**
	 * @return the full remote location details containing the locations address and port
	 */
	ILocation getRemoteLocation();


	/**
	 * Return the observed write rate for this session in bytes / sec. This measure is calculated per request
	 * and is best used as an estimate for consumers that may use it for throttling decisions.
	 */
	double getWriteRateInBytesPerSec();

	/**
	 * Returns the observed read rate for this session in bytes / sec. This measure is calculated per request
	 * and is best used as an estimate for consumers that may use it for throttling decisions.
	 */
	double getReadRateInBytesPerSec();

	/**
	 * Returns the cumulative average write rate for this session in bytes / sec. This measure simply takes the
	 * average write rate per request.
	 */
	double getAverageWriteRateInBytesPerSec();

	/**
	 * Returns the cumulative average read rate for this session in bytes / sec. This measure simply takes the
	 * average read rate per request.
	 */
	double getAverageReadRateInBytesPerSec();
}
