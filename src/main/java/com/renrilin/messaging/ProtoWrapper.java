package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.util.RequestIdMethodCache;
import com.renrilin.protos.api.BaseMessageIdMap;
import com.renrilin.protos.api.Code42MessageOptions;
import com.renrilin.protos.api.CompressionType;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.reflect.Method;

/**
 * Wraps a protobuf message together with the session it belongs to, a priority flag and per-type
 * options. The type id is looked up from the wrapped message's class rather than stored in a
 * field.
 */
public class ProtoWrapper implements IMessage {
	/** The Constant serialVersionUID. */
	static final long serialVersionUID = -1L;
	
	/** The remote id is irrelevant for ProtoWrapper classes. */
	public static final short REMOTE_ID = -1;
	
	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(ProtoWrapper.class);
	
	/** The session. */
	private IMessageSession session;
	
	/** The message. */
	private Message message;
	
	/** The high priority. */
	private boolean highPriority;
	
	/** The message options. */
	private Code42MessageOptions messageOptions;
	
	/**
	 * Instantiates a new proto wrapper.
	 */
	public ProtoWrapper() {
		super();
	}
	
	/**
	 * Instantiates a new proto wrapper for the specified message options.
	 * 
	 * @param options the message options
	 */
	protected ProtoWrapper(final Code42MessageOptions options) {
		super();
		this.setMessageOptions(options);
	}
	
	/**
	 * Gets the remote id.
	 * 
	 * @return the remote id
	 * @deprecated use {@link #getMessageUid()}
	 */
	@Deprecated
	@Override
	public long getRemoteId() {
		// messageUid determines the message type
		return this.getMessageUid();
	}
	
	/**
	 * Returns 0 both when no message is wrapped and when its class has no registered options, so 0
	 * means an unknown type.
	 */
	public short getMessageUid() {
		if (this.message == null) {
			return 0;
		}
		
		// messageUid determines the message type
		final Code42MessageOptions options = BaseMessageIdMap.getOptionsByClass(this.message.getClass());
		
		return options == null ? 0 : options.getMessageUid();
	}
	
	/**
	 * Gets the remote guid.
	 * 
	 * @return the remote guid
	 */
	public long getRemoteGuid() {
		// Without a session the guid falls back to REMOTE_ID, which is -1.
		if (this.session != null) {
			return this.session.getRemotePeerGuid();
		} else {
			return REMOTE_ID;
		}
	}
	
	/**
	 * Sets whether this is a high priority message.
	 * 
	 * @param highPriority true if this is a high priority message
	 */
	public void setHighPriority(final boolean highPriority) {
		this.highPriority = highPriority;
	}
	
	/**
	 * Gets whether this is a high priority message.
	 * 
	 * @return whether this is a high priority message
	 */
	public boolean getHighPriority() {
		return this.highPriority;
	}
	
	/**
	 * Gets is request.
	 * 
	 * @return the is request
	 */
	public boolean getIsRequest() {
		// Needs the message options to be set, as the protected constructor does; the same holds
		// for the two getters below.
		assert this.messageOptions != null;
		
		return this.messageOptions.isRequest();
	}
	
	/**
	 * Gets is response.
	 * 
	 * @return the is response
	 */
	public boolean getIsResponse() {
		assert this.messageOptions != null;
		
		return this.messageOptions.isResponse();
	}
	
	/**
	 * Gets the compression type.
	 * 
	 * @return the compression type
	 */
	public CompressionType getCompressionType() {
		assert this.messageOptions != null;
		
		return this.messageOptions.getCompressionType();
	}
	
	/**
	 * Gets the request id.  Uses reflection to try to get the requestId or returns 0.
	 * 
	 * @return the request id
	 */
	public long getRequestId() {
		// Only request and response wrappers carry a request id; every other wrapper answers 0.
		if (!(this instanceof RequestProtoWrapper) && !(this instanceof ResponseProtoWrapper)) {
			log.info("Asked for requestId from non-request message {}, returning 0", this.message.getClass().getName());
			return 0;
		} else {
			final Class<?> innerMessage = (Class<?>)this.getMessage().getClass();
			
			Method getRequestIdMethod;
			try {
				getRequestIdMethod = RequestIdMethodCache.obtainGetRequestIdMethodForClass(innerMessage);
				// The getter takes no arguments, and its result must be a Long. Any failure ends
				// in the catch below, so a failed lookup also yields 0 and cannot be told apart
				// from an id of 0.
				final Long requestIdValue = (Long) getRequestIdMethod.invoke(this.getMessage(), (Object[])null);
				return requestIdValue.longValue();				
			} catch (final Exception e) {
				log.info("could not getRequestId dynamically on class " + innerMessage.getName(), e);
			}
		}
		return 0;
	}
	
	/**
	 * Sets the request id.
	 * <br>Note: due to the immutability of Protos, a new message is created with the requestId set
	 * @param requestId the new request id
	 */
	protected void setRequestId(final long requestId) {
		if (!(this instanceof RequestProtoWrapper) && !(this instanceof ResponseProtoWrapper)) {
			throw new DebugRuntimeException
					("Could not set the request ID. The message is not a request or response message");
		}
		if (this.getMessage() == null) {
			throw new DebugRuntimeException("Could not set the request ID. The underlying message is null.");
		}
		// Protos are immutable, so the id is set on a builder copy and the rebuilt message
		// replaces the wrapped one. Anyone holding the old message instance does not see the new
		// id.
		final Message.Builder myBuilder = this.getMessage().toBuilder();
		
		try {
			final Method setRequestIdMethod = RequestIdMethodCache
					.obtainSetRequestIdMethodForClass(myBuilder.getClass());
			
			// When the cache gives no setter, the wrapped message stays unchanged.
			if (setRequestIdMethod != null) {
				setRequestIdMethod.invoke(myBuilder, new Long(requestId));
				
				// Build the updated message and replace the wrapped one
				final Method buildMethod = myBuilder.getClass().getMethod("build", (Class<?>[]) null);
				
				final Object finalMessage = buildMethod.invoke(myBuilder, (Object[]) null);
				this.setMessage((Message) finalMessage);
			}
			
		} catch (final Exception e) {
			// On any reflective failure the previous message stays in place and the failure is
			// only logged.
			log.info("Could not setRequestId on the message with requestId: " + requestId);
		}
	}
	
	/**
	 * Reply from a protobuf message.
	 * 
	 * @param message protobuf message to reply with
	 * @throws MessageException
	 */
	public void reply(final Message message) throws MessageException {
		// Wraps the raw proto through the factory and sends it via the IMessage overload below.
		this.reply(ProtoFactory.wrapMessage(message));
	}
	
	/**
	 * Reply.
	 * 
	 * @param message the message
	 * @throws SessionClosedException the session closed exception
	 */
	protected void reply(final IMessage message) throws MessageException {
		// The checks run in order: a missing session is a plain MessageException, and a closed
		// session is a SessionClosedException. Only an open session gets the send.
		final IMessageSession session = this.getSession();
		if (session == null) {
			throw new MessageException("Session is null");
		}
		if (session.isClosed()) {
			throw new SessionClosedException();
		}
		session.sendMessage(message);
	}
	
	@Override
	public IMessageSession getSession() {
		return this.session;
	}
	
	public void loadMessageContext() {
	}
	
	/**
	 * Sets the session on this wrapper.
	 * 
	 * @param session the new session
	 */
	@Override
	public void setSession(final IMessageSession session) {
		this.session = session;
	}
	
	/**
	 * Sets the message options.
	 * 
	 * @param messageOptions the new message options
	 */
	protected void setMessageOptions(final Code42MessageOptions messageOptions) {
		this.messageOptions = messageOptions;
	}
	
	/**
	 * Gets the message options.
	 * 
	 * @return the message options
	 */
	public Code42MessageOptions getMessageOptions() {
		return this.messageOptions;
	}
	
	/**
	 * Gets the protobuf message.
	 * 
	 * @return the message
	 */
	public Message getMessage() {
		return this.message;
	}
	
	/**
	 * Sets the protobuf message.
	 * 
	 * @param message the new message
	 */
	public void setMessage(final Message message) {
		this.message = message;
	}
	
	/**
	 * Reply.
	 * 
	 * @param replyMessage the reply message
	 * @throws SessionClosedException the session closed exception
	 * @throws MessageException if the session is null
	 */
	public void reply(final IResponseMessage replyMessage) throws MessageException {
		// This uses the same order as the IMessage overload: a null session first, then a closed
		// one.
		final IMessageSession session = this.getSession();
		if (session == null) {
			throw new MessageException("Session is null");
		}
		
		if (session.isClosed()) {
			throw new SessionClosedException();
		}

		session.sendMessage(replyMessage);
	}
	
	/**
	 * To string.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		// Both stay null when no message is wrapped, so the string then shows null for the type
		// and the body.
		String msgType = null;
		String msgStr = null;
		
		if (this.message != null) {
			// The body is rendered through LangUtils' loggable form, not the proto's own toString.
			msgStr = LangUtils.getLoggableMessageString(this.message);
			msgType = this.message.getClass().getSimpleName();                        
		}
		
		return "ProtoWrapper [" + "session=" + this.session + ", messageType=" + msgType + ", highPriority="
				+ this.highPriority + ", messageOptions=" + this.messageOptions + ", message=" + msgStr + "]";
	}
	
	@Override
	public byte[] toBytes() {
		// A wrapper without a message serializes to null, not to an empty array.
		if (this.message == null) {
			return null;
		} else {
			return this.message.toByteArray();
		}
	}
	
	@Override
	public void fromBytes(final byte[] bytes) {
		if (bytes == null) {
			this.message = null;
		} else {
			try {
				// The new message is parsed as the same type as the currently wrapped one, so a
				// message instance must already be set to fix the target type. Extensions resolve
				// through the shared registry. On a parse error the previous message is kept.
				this.message = this.message.newBuilderForType()
						.mergeFrom(bytes, BaseMessageIdMap.getExtensionRegistry()).build();
			} catch (final InvalidProtocolBufferException e) {
				log.warn("Could not build protobuf; protoId={}, session={}", this.getRemoteId(), this.session, e);
			}
		}
	}
	
	@Override
	public int length() {
		// This is the serialized proto size, recomputed on every call.
		return this.toBytes().length;
	}
	
	@Override
	public Class<?> getActualMessageClass() {
		return (this.message == null) ? null : this.message.getClass();
	}
}
