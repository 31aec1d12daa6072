package com.renrilin.messaging;

/**
 * If an {@link IMessage} implements this interface, it will get put into a higher priority thread pool and
 * its calling task will also preferentially grab these messages. This is great if you have a thread pool that
 * is congested but you want to throw a message to the pool that does not get swallowed up with the congestion
 * and you want other threads to serve this message before others. Take caution not to overuse it.
 * 
 */
public interface IPriorityMessage extends IMessage {
}
