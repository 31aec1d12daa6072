/*
 * Keeps key/value pairs up to a fixed capacity and discards the oldest inserted entry when a put
 * goes over it. Storage is a LinkedHashMap in insertion order, so iteration order is age order.
 */
package com.renrilin.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sized map contains a set number of items. If an item is put in when the map is full, the oldest item is discarded.
 */
public class SizedMap<K, V> {

    private int maxSize;

    /**
     * Default LinkedHashMap ordering is by first insertion, so putting an existing key again
     * replaces its value without making it newer.
     */
    private LinkedHashMap<K, V> items = new LinkedHashMap<K, V>();

    public SizedMap( int maxSize ) {
        this.maxSize = maxSize;
    }

    /**
     * At most one entry is added per call, so removing one entry brings the size back to maxSize.
     * With a maxSize of 0, a put into an empty map discards the entry it just added.
     */
    public void put( K key, V value ) {
        items.put( key, value );

        if( items.size() > maxSize ) {
            Iterator<Map.Entry<K, V>> i = items.entrySet().iterator();
            i.next();
            i.remove();
        }
    }

    public V get( K key ) {
        V obj = items.get( key );

        return obj;
    }

    public void remove( K key ) {
        items.remove( key );
    }

    public boolean contains( K key ) {
        boolean contains = ( items.containsKey( key ) );

        return contains;
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append( "SizedMap[" );
        buffer.append( "maxSize = " ).append( maxSize );
        buffer.append( ", items = " ).append( items );
        buffer.append( "]" );
        return buffer.toString();
    }
}
