/*
 * Contract for a request that has an id and can send back a response message tied to it.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;

public interface IRequestMessage extends IMessage {
    long serialVersionUID = 6088561577153208253L;

    void reply(IResponseMessage response) throws MessageException;

    long getRequestId();
}
