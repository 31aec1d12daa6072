/*
 * Base for messages: it holds the session a message belongs to, sends replies through that
 * session, and by default turns the whole object into bytes and back with TinySerializer.
 * Serialization errors are logged, not thrown, so callers get a null byte array or an object that
 * is unchanged or only partly filled.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.TinySerializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.SessionClosedException;
import com.renrilin.net.InvalidPortException;

public abstract class Message implements IMessage {

    private static final long serialVersionUID = 3413645989100861846L;

    private static final Logger log = LoggerFactory.getLogger(Message.class);

    /**
     * Transient, so Java serialization skips it; reply only works on an instance whose session has
     * been set.
     */
    private transient IMessageSession session;

    public IMessageSession getSession() {
        return session;
    }

    public void setSession(IMessageSession session) {
        this.session = session;
    }

    /**
     * Throws MessageException when no session is set and SessionClosedException when it is closed;
     * otherwise the reply is sent on this message's own session.
     */
    public void reply(IMessage replyMessage) throws MessageException {
        IMessageSession s = getSession();
        if (s == null)
            throw new MessageException("Session is null");
        if (s.isClosed()) throw new SessionClosedException();
        s.sendMessage(replyMessage);
    }

    @Override
    public byte[] toBytes() {
        try {
            return TinySerializer.toByteArray(this);
        } catch (Exception e) {
            log.info("Problem in toBytes() in {}, {}", this, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            TinySerializer.fromByteArray(this, bytes);
        } catch (InvalidPortException e) {
            log.infoWithDebugStack("Invalid port error while deserializing, see PL-31028. err={}", e, e.getMessage());
        } catch (Exception e) {
            log.infoWithDebugStack("Exception in fromBytes() in {}, {}", e, this, e.getMessage());
        }
    }

    @Override
    public int length() {
        // Always 0 here; subclasses can override it.
        return 0;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("[");
        if (session != null) {
            buffer.append(session.getSessionId());
        }
        buffer.append("] ");
        return buffer.toString();
    }

    @Override
    public Class<?> getActualMessageClass() {
        return this.getClass();
    }

}
