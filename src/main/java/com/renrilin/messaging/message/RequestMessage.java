/*
 * Base for requests: each instance gets a fresh unique request id when it is built, and the whole
 * message is compressed as one serialized object. On receipt the incoming object is uncompressed,
 * its request id is copied onto this instance, and subclasses copy their own fields in fromObject.
 * reply stamps the response with this id before sending it on the session, so the answer can be
 * matched to its request.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.messaging.MessageException;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.utils.UniqueId;

public abstract class RequestMessage extends Message implements IRequestMessage {
    private static final long serialVersionUID = 7951828946108840925L;
    /**
     * Generated for every instance, including instances made only to be filled by fromBytes, where
     * the decoded id then overwrites it.
     */
    private long requestId = UniqueId.generateId();

    public RequestMessage() {
        super();
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public void reply(IResponseMessage msg) throws MessageException {
        msg.setRequestId(requestId);
        super.reply(msg);
    }

    @Override
    public final byte[] toBytes() {
        try {
            return CompressUtility.compressObject(this);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to serialize {}, {}", getClass().getSimpleName(), this, e);
        }
    }

    @Override
    public final void fromBytes(byte[] bytes) {
        try {
            Object o = CompressUtilityWhitelist.uncompressObject(bytes);
            // The payload must decode to a RequestMessage; any other type, like any decoding
            // error, is wrapped in DebugRuntimeException.
            RequestMessage msg = (RequestMessage) o;
            requestId = msg.getRequestId();
            fromObject(o);
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize {}, {}", getClass().getSimpleName(), this, e);
        }
    }

    /**
     * Fills this message from a protobuf message. Only subclasses implementing
     * {@link com.renrilin.protos.api.IProtobufSerializable} support this; for all others an exception is thrown.
     */
    public void fromProtobuf(com.google.protobuf.Message message, long requestId) throws ProtoException {
        if (this instanceof IProtobufSerializable) {
            // The id is set before the subclass reads the protobuf fields.
            this.requestId = requestId;
            ((IProtobufSerializable) this).fromProtobuf(message);
        } else
            throw new DebugRuntimeException("Not able to create " + this.getClass().getSimpleName() + ", from Protobug message.  The class does not implement IProtobufSerializable");
    }

    public abstract void fromObject(Object o);

}
