package com.renrilin.messaging.direct;

/**
 * Marker interface for direct/embedded outbound messages.
 */
public interface IOutboundDirectMessage
{

}
