package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.api.Code42MessageOptions;
import com.google.protobuf.Message;

/**
 * A request wrapper whose replies carry this request's id back to the sender.
 */
public class RequestProtoWrapper extends ProtoWrapper implements IRequestMessage
{
	private static final long serialVersionUID = -1L;
	/** The remote id is irrelevant for ProtoWrapper classes. */
	public static final short REMOTE_ID = -1;

	protected RequestProtoWrapper(final Code42MessageOptions options)
	{
		super(options);
	}
	
	/**
	 * Reply.
	 * <br>A ResponseProtoWrapper reply gets this request's id set before it is sent.
	 * 
	 * @param replyMessage the reply message
	 * @throws SessionClosedException the session closed exception
	 */
	@Override
	public void reply(final IResponseMessage replyMessage) throws MessageException {
		// Other response types are sent as given, with no id copied.
		if (replyMessage instanceof ResponseProtoWrapper) {
			ResponseProtoWrapper response = (ResponseProtoWrapper) replyMessage;
			// The id must be set before sending, because setRequestId swaps the response's wrapped
			// message.
			response.setRequestId(this.getRequestId());
		}
		super.reply(replyMessage);
	}
	
	@Override
	public void reply(final Message message) throws MessageException
	{
		// The raw proto is wrapped together with this request's id.
		super.reply(ProtoFactory.wrapMessage(message, this.getRequestId()));
	}
	@Override
	public long getRemoteId() {
		// The base class returns the message uid here, but a request always reports -1.
		return REMOTE_ID;
	}
}
