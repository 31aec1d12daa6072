/*
 * Declares adding a listener for an event type and removing it.
 */
package com.renrilin.event;

public interface IPublisher {
    
    void addListener(IListener listener, Class<?> eventType);
    
    void removeListener(IListener listener);
}
