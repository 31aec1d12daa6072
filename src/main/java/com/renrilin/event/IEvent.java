/*
 * Exposes the name and source of an event to listeners.
 */
package com.renrilin.event;

public interface IEvent {
    Object getSource();
    
    String getName();
}
