/*
 * Holds a decoded response together with the caller's state that was stored on the session under
 * its request id: a context object, a message receiver and a proxy target. fromBytes decodes
 * through the parent and then loads that state, turning any failure into a DebugRuntimeException.
 * loadMessageContext removes the session entry after copying it. setRequestId is widened to public
 * so callers can stamp a request's id onto this reply.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.api.Code42MessageOptions;

public class ResponseProtoWrapper extends ProtoWrapper implements IResponseMessage {
	private static final long serialVersionUID = -1L;
	
	/** The remote id is irrelevant for ProtoWrapper classes. */
	public static final short REMOTE_ID = -1;
	
	private static final Logger log = LoggerFactory.getLogger(ResponseProtoWrapper.class);
	// transient members that are not serialized across the wire
	private transient Object context = null;
	private transient IMessageReceiver messageReceiver;
	private transient IMessageReceiverProxyTarget messageReceiverProxyTarget;
	
	protected ResponseProtoWrapper(final Code42MessageOptions options) {
		super(options);
	}

	@Override
	public void fromBytes(final byte[] bytes) {
		try {
			super.fromBytes(bytes);
			// Must follow super.fromBytes, because the request id used for the lookup is read from
			// the newly decoded message.
			this.loadMessageContext();
		} catch (final Throwable t) {
			throw new DebugRuntimeException("Unable to deserialize " + this.getClass().getSimpleName() + ", "
					+ t.getMessage(), t, this);
		}
	}
	
	/**
	 * Shares the given wrapper's three references rather than reading them from the session.
	 */
	public void cloneMessageContext(final ResponseProtoWrapper wrapper) {
		this.context = wrapper.context;
		this.messageReceiver = wrapper.messageReceiver;
		this.messageReceiverProxyTarget = wrapper.messageReceiverProxyTarget;
	}
	
	@Override
	public void loadMessageContext() {
		super.loadMessageContext();
		// A null session is treated like a missing entry and only logs at debug level.
		final MessageContext messageContext = (this.getSession() == null) ? null : this.getSession().getMessageContext(this.getRequestId());
		if (messageContext != null) {
			this.context = messageContext.getContext();
			this.messageReceiver = messageContext.getMessageReceiver();
			this.messageReceiverProxyTarget = messageContext.getMessageReceiverProxyTarget();

			this.getSession().removeMessageContext(this.getRequestId());
		} else {
			final Class<?> msgType = (this.getMessage() == null) ? null : this.getMessage().getClass();
			log.debug("Could not load the message context for requestId: {}, msgType={}", this.getRequestId(), msgType);
		}
	}
	
	@Override
	public Object getContext() {
		return this.context;
	}
	
	@Override
	public IMessageReceiver getMessageReceiver() {
		return this.messageReceiver;
	}
	
	@Override
	public IMessageReceiverProxyTarget getMessageReceiverProxyTarget() {
		return this.messageReceiverProxyTarget;
	}
	
	/**
	 * Sets the request id.
	 * <br>Note: due to the immutability of Protos, a new message is created with the requestId set
	 * @param requestId the new request id
	 */
	@Override
	public void setRequestId(final long requestId) {
		super.setRequestId(requestId);
	}
}
