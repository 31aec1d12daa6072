/*
 * Event whose only data is the FileWatcher that raised it, which is passed as the event source.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;
import com.renrilin.io.filewatcher.FileWatcher;

public class RootChangedEvent extends Event {
    private static final long serialVersionUID = 5937472944085700986L;

    /**
     * Construct a prototypical Event.
     */
    public RootChangedEvent(FileWatcher source) {
        super(source);
    }

}
