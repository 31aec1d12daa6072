package com.renrilin.messaging;

import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.protos.api.Code42MessageOptions;

/**
 * <p>
 * Used by the endpoint to send protocol buffer messages to the server. The special part about such messages
 * is that they are short lived and can be discarded without warning - that is to say that they are special in
 * nature and are used to notify a session of a problem rather than the actual message being responded to.
 * </p>
 * 
 */
public class DiscardableProtoWrapper extends ProtoWrapper implements IDiscardableMessage {
	private static final long serialVersionUID = -1L;

	/**
	 * Used internally. See ProtoFactory for details on how to send a discardable message.
	 * 
	 * @param options
	 *            the message options.
	 */
	protected DiscardableProtoWrapper(Code42MessageOptions options) {
		// Protected so that instances come from ProtoFactory.wrapDiscardableMessage, which
		// validates the options and copies their high-priority flag.
		super(options);
	}
}
