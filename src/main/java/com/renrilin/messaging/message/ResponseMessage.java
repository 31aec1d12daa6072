/*
 * Base for responses: the message is compressed as one serialized object. On receipt its request
 * id is restored and used to look up the MessageContext that the session holds for that request.
 * The context's object, receiver and proxy target are copied into transient fields for local
 * delivery, and the session is then asked to remove that entry.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.IMessageSession;
import com.renrilin.messaging.MessageContext;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;

public abstract class ResponseMessage extends Message implements IResponseMessage {
    private static final long serialVersionUID = 7115002442870644361L;
    protected long requestId;

    /**
     * Transient, so these three fields are not serialized; only loadMessageContext fills them, and
     * they stay null when no context is found.
     */
    private transient Object context = null;
    private transient IMessageReceiver messageReceiver;
    private transient Object messageReceiverProxyTarget;

    public ResponseMessage() {
        super();
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public MessageContext loadMessageContext() {
        MessageContext ctx = null;
        IMessageSession s = getSession();

        // With no session, or no stored context for the id, ctx is null and the fields keep their
        // current values.
        ctx = s != null ? s.getMessageContext(requestId) : null;
        return loadMessageContext(ctx);
    }

    protected MessageContext loadMessageContext(MessageContext ctx) {
        if (ctx != null) {
            context = ctx.getContext();
            messageReceiver = ctx.getMessageReceiver();
            messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
        }
        return ctx;
    }

    @Override
    public Object getContext() {
        return context;
    }

    @Override
    public IMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    @Override
    public Object getMessageReceiverProxyTarget() {
        return messageReceiverProxyTarget;
    }

    @Override
    public byte[] toBytes() {
        try {
            return CompressUtility.compressObject(this);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize " + getClass().getSimpleName() + ", "
                + e.getMessage(), e, this);
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            Object o = CompressUtilityWhitelist.uncompressObject(bytes);
            IResponseMessage msg = (IResponseMessage) o;
            requestId = msg.getRequestId();
            // fromObject runs before the context lookup, so subclass fields are filled even when
            // no context is found.
            fromObject(o);

            // Uses the id just decoded; if no session is attached yet, no context is found and
            // nothing is removed.
            MessageContext ctx = loadMessageContext();
            if (ctx != null) {
                getSession().removeMessageContext(requestId);
            }
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize " + getClass().getSimpleName() + ", "
                + e.getMessage(), e, this);
        }
    }

    /**
     * Fills this message and its context from a protobuf message. Only subclasses implementing
     * {@link com.renrilin.protos.api.IProtobufSerializable} support this; for all others an exception is thrown.
     */
    public void fromProtobuf(com.google.protobuf.Message message, long requestId, MessageContext ctx)
        throws ProtoException {
        if (this instanceof IProtobufSerializable) {
            this.requestId = requestId;
            // Here the caller supplies the context instead of it being looked up in the session,
            // and nothing is removed from the session.
            loadMessageContext(ctx);
            ((IProtobufSerializable) this).fromProtobuf(message);
        } else
            throw new DebugRuntimeException("Not able to create " + this.getClass().getSimpleName() + ", from Protobug message.  The class does not implement IProtobufSerializable");
    }

    public abstract void fromObject(Object o);

}
