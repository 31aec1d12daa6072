/*
 * Event whose only data is the FileWatcher that raised it, which is passed as the event source.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;
import com.renrilin.io.filewatcher.FileWatcher;

public class FinishedEvent extends Event {

    private static final long serialVersionUID = 4338534550628484526L;

    /**
     * Construct a prototypical Event.
     */
    public FinishedEvent(FileWatcher source) {
        super(source);
    }
}
