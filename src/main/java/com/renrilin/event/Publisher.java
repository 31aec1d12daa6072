package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A publisher for delivering events to be handled by listeners.  
 * Events are delivered to matching listeners to their handlers based
 * on the types listed when the listener was added.  If the event class
 * extends the listener event class type, then the listener is
 * notified. 
 */
@Deprecated
public class Publisher {
    private static final Logger log = LoggerFactory.getLogger(Publisher.class);

    /**
     * HashMultimap keeps a listener once per event class, however often it is added for that
     * class.
     */
    private final Multimap<Class<?>, IListener> eventToListeners = HashMultimap.create();
    
    public int getNumListeners() {
        synchronized (eventToListeners) {
            // Counts distinct listeners, not registrations: one listener under three classes
            // counts as 1.
            return Sets.newHashSet(eventToListeners.values()).size();
        }
    }

    /**
     * Send an event, delivering to all listeners that match the causal type of the event.
     * 
     * @param event the event to send.
     */
    public void send(IEvent event) {
        log.trace("event={}", event);
        // Must make a copy of the listeners as handling the events can cause more listeners to be added as well as
        // ensure that only unique listeners are handling the events.
        Set<IListener> handlers = new HashSet<>();
        synchronized (eventToListeners) {
            for (Class<?> eventType : eventToListeners.keySet()) {
                // isInstance also matches superclasses and interfaces, so one event can reach
                // listeners registered under several types. The set delivers to each listener only
                // once.
                if (eventType.isInstance(event)) {
                    handlers.addAll(eventToListeners.get(eventType));
                }
            }
        }
        //paranoid for loop, catch and log any exceptions thrown in the handler
        //and continue to send to all other listeners
        for (IListener listener : handlers) {
            try {
                listener.handleEvent(event);
            } catch (Throwable t) {
                log.error("Error handling event {} on listener {}", event, listener, t);
            }
        }
    }
    
    /**
     * Add a listener for all events of the specified event class types.
     * 
     * @param l is the listener.
     * @param eventClassTypes are the classes of events requested to listen for.
     */
    final public void addListener(IListener l, @SuppressWarnings("unchecked") Class<?>... eventClassTypes) {
        Preconditions.checkNotNull(l, "Event listener is null");
        synchronized (eventToListeners) {
            // With no classes given, nothing is registered.
            for (Class<?> eventClz : eventClassTypes) {
                eventToListeners.put(eventClz, l);
            }
        }
    }

    /**
     * Remove a listener from all events - note, listener may still receive events sent prior.
     * 
     * @param listenerToRemove is the listener to remove.
     */
    final public void removeListener(IListener listenerToRemove) {
        synchronized (eventToListeners) {
            Collection<Class<?>> keysToRemove = new ArrayList<Class<?>>();
            // Must copy the list of keys to be removed because we can't modify the structure of the map while iterating
            // over it.
            Collection<Class<?>> allKeys = eventToListeners.keys();
            for ( Class<?> key : allKeys ) {
                if ( eventToListeners.containsEntry( key, listenerToRemove ) ) {
                    keysToRemove.add( key );
                }
            }
            for ( Class<?> key : keysToRemove ) {
                eventToListeners.remove( key, listenerToRemove );
            }
        }
    }
    
    public boolean removeListener(IListener listenToRemove, Class<?> eventType) {
        synchronized (eventToListeners) {
            Collection<IListener> listenersForType = eventToListeners.get(eventType);
            // get returns a live view, so this removes from the multimap itself. It returns false
            // if the listener was not registered for that class.
            return listenersForType.remove(listenToRemove);
        }
    }
}
