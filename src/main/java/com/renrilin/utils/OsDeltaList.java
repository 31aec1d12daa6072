/*
 * Extends a DeltaList with one further DeltaList per Os, kept in a map that preserves the order in
 * which each Os was first added.
 */
package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class OsDeltaList<T> extends DeltaList<T> {
    private static final long serialVersionUID = -5997243982877153276L;

    private final Map<Os, DeltaList<T>> osDeltaLists = new LinkedHashMap<Os, DeltaList<T>>();


    public OsDeltaList() {
    }


    public OsDeltaList(DeltaList<T> other) {
        super(other);
    }

    public Map<Os, DeltaList<T>> getOsDeltaLists() {
        return osDeltaLists;
    }

    public void setDeltaList(Os os, DeltaList<T> deltaList) {
        osDeltaLists.put(os, deltaList);
    }

    /**
     * An Os with no entry gets a new empty DeltaList stored in the map, so repeated calls return
     * that same instance and it also appears in getOsDeltaLists.
     */
    public DeltaList<T> getDeltaList(Os os) {
        DeltaList<T> deltaList = osDeltaLists.get(os);
        if (deltaList == null) {
            deltaList = new DeltaList<T>();
            osDeltaLists.put(os, deltaList);
        }
        return deltaList;
    }
}
