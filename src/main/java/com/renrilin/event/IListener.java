/*
 * Declares the single callback a listener receives for each event.
 */
package com.renrilin.event;

public interface IListener {
    void handleEvent(IEvent event);
}
