/*
 * MessageRequestGuid is a typed identifier on top of AbstractGuid. It can only be built from a
 * long, and the constructor is package-private.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class MessageRequestGuid extends AbstractGuid<MessageRequestGuid> {
    private static final long serialVersionUID = 3658219567187491231L;

    MessageRequestGuid(long guid) {
        super(guid);
    }

    @Nonnull
    public static MessageRequestGuid of(long guid) {
        return new MessageRequestGuid(guid);
    }

}
