/*
 * EventUid is a typed event identifier on top of AbstractGuid, built from a long through of or
 * from its String form.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class EventUid extends AbstractGuid<EventUid> {

    private static final long serialVersionUID = 5325592954658362103L;

    @Nonnull
    public static EventUid of(long uid) {
        return new EventUid(uid);
    }

    private EventUid(long eventUid) {
        super(eventUid);
    }

    public EventUid(String eventUidStr) {
        super(eventUidStr);
    }

}
