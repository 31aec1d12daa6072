package com.renrilin.messaging;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.messaging.message.IRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * A message session of the library's caller, kept in memory for tests: sent messages are collected, and the context
 * of each sent request is stored by its request id until a response takes it.
 */
public class MemorySession implements IMessageSession {

	/**
	 * Filled in send order; tests read it straight after sending, from the same thread.
	 */
	public final List<IMessage> sent = new ArrayList<>();
	/**
	 * Keyed by request id; a second request with the same id replaces the earlier context.
	 */
	public final Map<Long, MessageContext> contexts = new ConcurrentHashMap<>();
	/**
	 * Doubles as the last-activity, read and write time, since no real traffic happens.
	 */
	private final long startedTime = System.currentTimeMillis();
	/**
	 * Set by every close overload, whatever reason or error is given.
	 */
	private boolean closed;

	@Override public void close() { closed = true; }
	@Override public void close(String reason, Throwable error) { closed = true; }
	@Override public void close(String reason) { closed = true; }
	@Override public boolean isClosed() { return closed; }
	@Override public boolean isActive() { return !closed; }
	@Override public long getStartedTime() { return startedTime; }
	@Override public boolean isAcceptor() { return false; }
	@Override public boolean isInitiator() { return true; }
	/**
	 * Fixed ids, so tests can compare them without a real peer.
	 */
	@Override public long getSessionId() { return 7; }
	@Override public ICipherPair getSessionCipherPair() { return null; }
	@Override public long getLastActivityTime() { return startedTime; }
	@Override public long getLastReadTime() { return startedTime; }
	@Override public long getLastWriteTime() { return startedTime; }
	@Override public long getRemotePeerGuid() { return 42; }
	@Override public boolean isSiteLocal() { return true; }
	@Override public ILocation getRemoteLocation() { return null; }
	@Override public double getWriteRateInBytesPerSec() { return 0; }
	@Override public double getReadRateInBytesPerSec() { return 0; }
	@Override public double getAverageWriteRateInBytesPerSec() { return 0; }
	@Override public double getAverageReadRateInBytesPerSec() { return 0; }

	@Override
	public boolean trySendMessage(IMessage message) throws MessageException {
		// Returns true whenever sendMessage returns; a closed session still throws instead.
		sendMessage(message);
		return true;
	}

	@Override
	public void sendMessage(IMessage message) throws MessageException {
		// All send paths pass through here, so each fails the same way once the session is closed.
		if (closed) {
			throw new SessionClosedException();
		}
		sent.add(message);
	}

	@Override
	public Future<Void> sendMessageWithFuture(IMessage message) throws MessageException {
		sendMessage(message);
		// The message is already recorded, so the future is returned already completed.
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void sendRequest(IRequestMessage request, IMessageReceiver handler, Object context) throws MessageException {
		// The context is stored first, so it is in place before the request is recorded as sent.
		contexts.put(request.getRequestId(), new MessageContext(handler, context));
		sendMessage(request);
	}

	@Override
	public void sendRequest(IRequestMessage request, IMessageReceiverProxyTarget handler, Object context)
			throws MessageException {
		contexts.put(request.getRequestId(), new MessageContext(handler, context));
		sendMessage(request);
	}

	@Override
	public void requestFailed(IRequestMessage request) {
		// A failed request drops its context, so no later response can claim it.
		contexts.remove(request.getRequestId());
	}

	@Override
	public MessageContext getMessageContext(long requestId) {
		// Returns null when no request with this id was sent, or its context was already removed.
		return contexts.get(requestId);
	}

	@Override
	public void removeMessageContext(long requestId) {
		contexts.remove(requestId);
	}
}
