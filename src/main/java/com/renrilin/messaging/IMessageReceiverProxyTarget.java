package com.renrilin.messaging;

/**
 * This is a marker interface. If an instance is created of this, reference objects which have complex
 * relationships which will not serialize across the wire will be proxied. For example classes which inner
 * dependencies such as a StreamingMessage.
 * 
 */
public interface IMessageReceiverProxyTarget {
}
