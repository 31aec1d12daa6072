package com.renrilin.messaging.direct;

/**
 * Marker interface for direct/embedded inbound messages.
 */
public interface IInboundDirectMessage
{

}
