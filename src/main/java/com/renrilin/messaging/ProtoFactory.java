package com.renrilin.messaging;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.protos.api.BaseMessageIdMap;
import com.renrilin.protos.api.Code42MessageOptions;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.utils.UniqueId;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Utility to create ProtoWrapper objects - the envelopes for proto3 messages. Public methods that are exposed
 * to end users and provide the ability to create messages. The method also provides the facility to
 * serialize messages.
 * 
 */
public class ProtoFactory {

	private static final Logger log = LoggerFactory.getLogger(ProtoFactory.class);

	/**
	 * The cache is unbounded: each uid's default instance, once loaded, stays for the life of the
	 * class. Guava does not cache a failed load, so a bad uid runs the loader, and logs, on every
	 * call.
	 */
	private static final LoadingCache<Short, Message> defaultInstanceCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Short, Message>() {
						@Override public Message load(Short key) throws Exception {
							// Load the annotation from the proto3 message map
							Code42MessageOptions options = BaseMessageIdMap.getOptionsByUid(key);
							if (options == null) {
								log.info("Failed to retrieve Code42MessageOptions for messageUid {}", key);
								throw new UnknownMessageException("Could not create an instance for messageUid. Invalid messageUid : " + key);
							}
							Class<?> clazz = options.getClazz();
							try {
								log.trace("Caching default instance for messageUid {} : {}", key, clazz.getCanonicalName());
								// getDefaultInstance is the static no-arg factory on generated
								// protobuf message classes, so it is invoked with a null receiver.
								Method method = clazz.getMethod("getDefaultInstance", (Class<?>[]) null);
								return (Message) method.invoke(null, (Object[]) null);
							} catch (Exception e) {
								log.warn("Failed to create a default instance for message_uid {}", key);
								throw new IllegalArgumentException("Could not create an instance for messageUid " + key + ". Not a valid protocol buffer message type");
							}
						}
					}
			);

	/**
	 * Create a default instance of a protocol buffer message type for the the give messageUid.
	 * 
	 * @param msgUid
	 *            the type of the message to return
	 * @return the message of the corresponding type. If no such message can be loaded an
	 *         IllegalArgumentException is thrown.
	 */
	public static Message getDefaultInstanceForUid(short msgUid) {
		try {
			// Guava wraps checked loader exceptions in ExecutionException. Unchecked ones, such as
			// the IllegalArgumentException thrown above, arrive as UncheckedExecutionException and
			// are not caught here.
			return defaultInstanceCache.get(msgUid);
		} catch (ExecutionException e) {
			throw new IllegalArgumentException("Error loading message instance for uid " + msgUid);
		}
	}


	public static DiscardableProtoWrapper wrapDiscardableMessage(Message innerMessage) {
		// Unlike wrapMessage, this never builds a request or response wrapper and never assigns a
		// request id, even if the options mark the message as one.
		Code42MessageOptions messageOptions = BaseMessageIdMap.getOptionsByMessage(innerMessage);

		// An unregistered message type has null options. Validation then throws
		// NullPointerException before any wrapper is built.
		ArrayList<String> errors = validateMessageOptions(innerMessage, messageOptions);
		if (!errors.isEmpty()) {
			throw new DebugRuntimeException(buildValidationError(errors));
		}

		DiscardableProtoWrapper p = new DiscardableProtoWrapper(messageOptions);
		p.setMessage(innerMessage);
		p.setHighPriority(p.getMessageOptions().isHighPriority());

		return p;
	}

	/**
	 * Return a ProtoWrapper for the message.
	 * 
	 * Ensures that if the message is intended to be sent as a request, that it has a request id assigned
	 * 
	 * @param innerMessage
	 *            the protocol buffer message to wrap
	 * @return a ProtoWrapper for the inner message
	 */
	public static ProtoWrapper wrapMessage(Message innerMessage) {
		return wrapMessage(innerMessage, true);
	}

	/**
	 * Return a ProtoWrapper for the message
	 * 
	 * @param innerMessage
	 *            the inner protocol buffer message to wrap
	 * @param genRequestId
	 *            whether to generate a requestId for the message (if applicable)
	 * @return a ProtoWrapper for the inner message
	 */
	public static ProtoWrapper wrapMessage(Message innerMessage, boolean genRequestId) {
		Code42MessageOptions messageOptions = BaseMessageIdMap.getOptionsByMessage(innerMessage);

		ArrayList<String> errors = validateMessageOptions(innerMessage, messageOptions);
		if (!errors.isEmpty()) {
			throw new DebugRuntimeException(buildValidationError(errors));
		}

		// wrap the message
		final ProtoWrapper p;
		// The request check comes first. Validation has already rejected options marked as both
		// request and response, so this order only matters if that rule changes.
		if (messageOptions.isRequest()) {
			p = new RequestProtoWrapper(messageOptions);
		} else if (messageOptions.isResponse()) {
			p = new ResponseProtoWrapper(messageOptions);
		} else {
			p = new ProtoWrapper(messageOptions);
		}
		p.setMessage(innerMessage);

		// Only requests get a fresh id. A response must carry the id of the request it answers,
		// which the caller supplies through wrapMessage(Message, long).
		if (genRequestId && p instanceof RequestProtoWrapper) {
			p.setRequestId(UniqueId.generateId());
		}
		// The priority always comes from the message options, not from the caller.
		p.setHighPriority(p.getMessageOptions().isHighPriority());

		return p;
	}


	/**
	 * Return a ProtoWrapper for the message.
	 * 
	 * @param innerMessage
	 *            the protocol buffer message to wrap
	 * @param requestId
	 *            the requestId to use in the event this is a Request/Response Message
	 * @return a ProtoWrapper for the inner message
	 */
	public static ProtoWrapper wrapMessage(Message innerMessage, long requestId) {

		// For a request, wrapMessage has already generated a fresh id, which is overwritten here.
		// For a plain wrapper, requestId is ignored.
		ProtoWrapper wrapper = ProtoFactory.wrapMessage(innerMessage);
		if (wrapper instanceof RequestProtoWrapper || wrapper instanceof ResponseProtoWrapper) {
			wrapper.setRequestId(requestId);
		}
		return wrapper;
	}

	private static ArrayList<String> validateMessageOptions(Message innerMessage, Code42MessageOptions options) {
		Objects.requireNonNull(options);

		String className = innerMessage.getClass().getName();
		ArrayList<String> list = new ArrayList<String>();

		// Failures are collected in a list so that further rules can report every failure in one
		// exception.
		if (options.isRequest() && options.isResponse()) {
			// it is invalid to define a message with both isRequest == true and isResponse == true
			list.add(className + " is not valid. The message is defined with both is_request and is_response == true.");
		}

		return list;
	}

	private static String buildValidationError(ArrayList<String> brokenRules) {
		if (brokenRules.size() == 0) {
			return "";
		}

		// Each broken rule goes on its own line, using the platform line separator.
		String eol = System.getProperty("line.separator");
		StringBuffer b = new StringBuffer();
		b.append("The following conditions were not satisfied:" + eol);

		for (String rule : brokenRules) {
			b.append(rule + eol);
		}

		return b.toString();
	}

	/**
	 * Determine if this protoWrapper wraps a message that has a legacy equivalent
	 */
	/*package*/ static boolean hasLegacyEquivalent(ProtoWrapper wrapper) {
		if (wrapper == null || wrapper.getMessage() == null) {
			return false;
		}

		return BaseMessageIdMap.hasLegacyTypeNameForMessage(wrapper.getMessage());
	}

	/**
	 * Determine if this IProtobufSerializable has a proto3 equivalent
	 */
	/*package*/ static boolean hasProtoEquivalent(IProtobufSerializable message) {
		if (message == null) {
			return false;
		}

		return BaseMessageIdMap.hasMessageForLegacyTypeName(message.getClass().getCanonicalName());
	}

	/**
	 * Converts a message to the corresponding {@link ProtoWrapper}.
	 * 
	 * @param message the message to be converted
	 * @return the proto wrapper
	 */
	/*package*/ static ProtoWrapper convertToProtoMessage(IProtobufSerializable message) {
		if (!hasProtoEquivalent(message)) {
			// For a null message, hasProtoEquivalent is false and message.getClass() throws
			// NullPointerException instead of this exception.
			throw new DebugRuntimeException("{} does not have a proto equivalent.", message.getClass());
		}

		// 0 is only a placeholder for messages that are neither request nor response.
		// wrapMessage(Message, long) applies the id only to request and response wrappers.
		long requestId = 0;

		if (message instanceof RequestMessage) {
			requestId = ((RequestMessage) message).getRequestId();
		} else if (message instanceof ResponseMessage) {
			requestId = ((ResponseMessage) message).getRequestId();
		}

		return wrapMessage(message.toProtobuf(), requestId);
	}

	/**
	 * Converts a {@link ProtoWrapper} for a legacy equivalent message to the corresponding legacy
	 * {@link IMessage}.
	 * 
	 * @param wrapper the proto wrapper
	 * @return the converted legacy message
	 */
	/*package*/ static IMessage convertToLegacy(ProtoWrapper wrapper) {
		// A null wrapper fails with NullPointerException while this message is being built.
		if (!hasLegacyEquivalent(wrapper)) {
			throw new DebugRuntimeException((wrapper.getMessage() != null ? wrapper.getMessage().getClass() : wrapper.getClass()) +
					" does not have a legacy equivalent.");
		}
		try {
			// create message instance
			Class<?> legacyClass = Class.forName(BaseMessageIdMap.getLegacyTypeNameForMessage(wrapper.getMessage()));
			// The legacy class needs an accessible no-arg constructor. Any failure here, including
			// ClassNotFoundException or a failed cast, is rethrown as DebugRuntimeException by the
			// catch below. The session is set before any fromProtobuf call, in line with
			// IMessage's note about getRemoteId before setSession.
			IProtobufSerializable legacyMessage = (IProtobufSerializable) legacyClass.newInstance();
			((IMessage) legacyMessage).setSession(wrapper.getSession());

			// The request id is passed only when both the wrapper and the legacy class are request
			// types. On a mismatch the plain fromProtobuf below runs and the id is not passed on.
			if (wrapper instanceof RequestProtoWrapper && legacyMessage instanceof RequestMessage) {
				// request/response messages use the request/response method
				RequestMessage msg = (RequestMessage) legacyMessage;
				msg.fromProtobuf(wrapper.getMessage(), ((RequestProtoWrapper) wrapper).getRequestId());
			} else if (wrapper instanceof ResponseProtoWrapper && legacyMessage instanceof ResponseMessage) {
				ResponseMessage msg = (ResponseMessage) legacyMessage;
				// The legacy response gets a MessageContext rebuilt from the wrapper, so it can
				// reach the callback and context of the original request.
				MessageContext ctx = rebuildMessageContext((ResponseProtoWrapper) wrapper);

				msg.fromProtobuf(wrapper.getMessage(), ((ResponseProtoWrapper) wrapper).getRequestId(), ctx);
			} else {
				legacyMessage.fromProtobuf(wrapper.getMessage());
			}

			return (IMessage) legacyMessage;


		} catch (Exception e) {
			throw new DebugRuntimeException("Could not create an instance of :" + wrapper.getMessage().getClass(), e);
		}
	}

	private static MessageContext rebuildMessageContext(ResponseProtoWrapper wrapper) {
		// build message context from wrapper
		Object context = wrapper.getContext();
		// The plain receiver wins when it is set. If neither receiver is set, the context is built
		// with a null proxy target.
		if (wrapper.getMessageReceiver() != null) {
			return new MessageContext(wrapper.getMessageReceiver(), context);
		}

		return new MessageContext(wrapper.getMessageReceiverProxyTarget(), context);
	}


	/**
	 * Builds and returns a new ProtoWrapper type message which has been deserialized from given msg bytes
	 * based upon the given msgUid. If the given msgUid is not in the map an exception will be thrown
	 * 
	 * @param msgUid
	 *            the message uid that corresponds to the type of message to build
	 * @param msgBytes
	 *            the serialized (protocol buffers) byte array
	 * @param session
	 *            <p>
	 *            the session that this message is being deserialized on
	 *            </p>
	 *            <p>
	 *            <b>NOTE:</b> this parameter is and should be <tt>null</tt> except in the following special cases:
	 *            <ul>
	 *            <li>the sending of requests to the internal thread pools (e.g locally to site)</li>
	 *            <li>enqueing of a deserialized message to the DiskQueue</li>
	 *            </ul>
	 *            </p>
	 * @return the new type requested deserialized from the given msgBytes
	 */
	public static ProtoWrapper buildProtoMessage(int msgUid, byte[] msgBytes, IMessageSession session) {
		CodedInputStream protoStream = CodedInputStream.newInstance(msgBytes);
		return buildProtoMessage(msgUid, protoStream, session);
	}

	/**
	 * Builds and returns a new ProtoWrapper type message which has been deserialized from given msg bytes
	 * based upon the given msgUid. If the given msgUid is not in the map an exception will be thrown
	 * 
	 * @param msgUid
	 *            the message uid that corresponds to the type of message to build
	 * @param protoInputStream
	 *            the serialized (protocol buffers) byte array inputStream
	 * @param session
	 *            <p>
	 *            the session that this message is being deserialized on
	 *            </p>
	 *            <p>
	 *            <b>NOTE:</b> this parameter is and should be <tt>null</tt> except in the following special cases:
	 *            <ul>
	 *            <li>the sending of requests to the internal thread pools (e.g locally to site)</li>
	 *            <li>enqueing of a deserialized message to the DiskQueue</li>
	 *            </ul>
	 *            </p>
	 * @return the new type requested deserialized from the given msgBytes
	 */
	public static ProtoWrapper buildProtoMessage(int msgUid, CodedInputStream protoInputStream, IMessageSession session) {
		// The cast keeps only the low 16 bits, matching both uid maps. An unknown uid fails here
		// in the cache, before any bytes are read.
		Message defaultProtoInstance = ProtoFactory.getDefaultInstanceForUid((short) msgUid);
		Parser<? extends Message> msgParser = defaultProtoInstance.getParserForType();
		try {
			Message parsedMessage = msgParser.parseFrom(protoInputStream, BaseMessageIdMap.getExtensionRegistry());
			// Passing false stops wrapMessage from generating a new request id for a parsed
			// message.
			ProtoWrapper wrapper = wrapMessage(parsedMessage, false);
			// The session is assigned before loadMessageContext. Message contexts are looked up by
			// request id on an IMessageSession, so keep this order.
			wrapper.setSession(session);
			wrapper.loadMessageContext();
			return wrapper;
		} catch (InvalidProtocolBufferException e) {
			// Only parse errors are wrapped here. Failures from the default-instance lookup above
			// propagate unchanged.
			throw new DebugRuntimeException("Failed to construct proto message from bytes. uid = {}, session = {}", msgUid, session, e);
		}
	}

	/**
	 * Find an available message uid that is not in use by the proto or legacy map.
	 * 
	 * @return an unused message uid
	 */
	public static int findUnknownMessageUid() {
		int uid;
		do {
			// Pick a random uid and check to see if it is in use
			uid = SecureRandomUtil.nextInt();
		} while (BaseMessageIdMap.hasOptionsForUid((short) uid) || BaseLegacyMessageIdMap.hasUid(uid));
		return uid;
	}
}
