package com.renrilin.messaging;

/**
 * Tracks a request IMessageReceiver callback that is supplied when an IRequest is posted to the IMessaging service.
 * The context will be a supplied object so that the IMessageReceiver can identify the matching request. Once
 * the request is received from the remote peer, the callback for the request should be made on the
 * IMessageReceiver. The MessageContext tracks both of these objects.
 * 
 */
public class MessageContext {

	/**
	 * Each constructor sets exactly one of the two receivers and leaves the other null. Callers
	 * pick the callback by checking which getter is non-null, as
	 * ProtoFactory.rebuildMessageContext does.
	 */
	private final IMessageReceiver messageReceiver;
	private final IMessageReceiverProxyTarget messageReceiverProxyTarget;
	private final Object context;

	public MessageContext(IMessageReceiver messageReceiver, Object context) {
		super();
		this.messageReceiver = messageReceiver;
		this.messageReceiverProxyTarget = null;
		this.context = context;
	}

	public MessageContext(IMessageReceiverProxyTarget messageReceiverProxyTarget, Object context) {
		super();
		this.messageReceiver = null;
		this.messageReceiverProxyTarget = messageReceiverProxyTarget;
		this.context = context;
	}

	public IMessageReceiver getMessageReceiver() {
		return messageReceiver;
	}

	public Object getContext() {
		return context;
	}

	public IMessageReceiverProxyTarget getMessageReceiverProxyTarget() {
		return messageReceiverProxyTarget;
	}

	@Override public String toString() {
		return "MessageContext [messageReceiver=" + messageReceiver + ", messageReceiverProxyTarget=" + messageReceiverProxyTarget + ", context=" + context + "]";
	}
}
