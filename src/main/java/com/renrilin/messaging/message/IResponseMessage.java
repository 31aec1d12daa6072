/*
 * Contract for a response that carries the id of the request it answers, plus a context object, a
 * message receiver and a receiver proxy target.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;

public interface IResponseMessage extends IMessage {
    long serialVersionUID = 6088561577153208254L;

    long getRequestId();

    void setRequestId(long requestId);

    Object getContext();

    IMessageReceiver getMessageReceiver();

    Object getMessageReceiverProxyTarget();
}
