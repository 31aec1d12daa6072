/*
 * Static helpers that copy arrays into mutable lists and sets, optionally skipping nulls. They
 * also build new arrays with one element added or removed, leaving the input array untouched.
 */
package com.renrilin.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArrayUtils {
    private ArrayUtils() {}

    @SafeVarargs
    public static <T> List<T> asList(final T... array) {
        // Arrays.asList is fixed-size and backed by the array. Copying into an ArrayList lets add
        // and remove below change the list without touching the caller's array.
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * Returns a List from the specified array. Null array entries are silently ignored.
     */
    @SafeVarargs
    public static <T> List<T> asNullSafeList(final T... array) {
        List<T> l = new ArrayList<>(array != null ? array.length : 0);
        if (array != null) {
            for (T element : array) {
                if (element != null) {
                    l.add(element);
                }
            }
        }
        return l;
    }

    public static List<Long> asList(long[] array) {
        List<Long> list = new ArrayList<>();

        for (long element : array) {
            list.add(element);
        }
        return list;
    }

    public static <T> Set<T> asSet(T[] array) {
        Set<T> set = new HashSet<>();

        for (T element : array) {
            set.add(element);
        }
        return set;
    }

    /**
     * Returns a Set from the specified array. Ignores null values.
     */
    @SafeVarargs
    public static <T> Set<T> asNullSafeSet(final T... array) {
        Set<T> set = new HashSet<>(array != null ? array.length : 0);
        if (array != null) {
            for (T element : array) {
                if (element != null) {
                    set.add(element);
                }
            }
        }
        return set;
    }

    public static <T> T[] add(T[] oldArray, T objectToAdd) {
        List<T> list = asList(oldArray);
        list.add(objectToAdd);
        // The list is one longer than oldArray, so toArray allocates a fresh array of the same
        // runtime type; a 2-element String[] yields a new 3-element String[].
        return list.toArray(oldArray);
    }

    public static Object[] remove(Object[] oldArray, Object objectToRemove) {
        List<Object> list = asList(oldArray);
        // Only the first element equal to objectToRemove goes, and if none matches the result is a
        // same-length copy. Allocating via the component type means a String[] input gives a
        // String[] output rather than Object[].
        list.remove(objectToRemove);

        Object[] newArray = (Object[]) Array.newInstance(oldArray.getClass().getComponentType(), list.size());
        return list.toArray(newArray);
    }

    @Deprecated
    public static String toString(Object[] array) {
        // A single element prints bare, without brackets; two give "[ a, b ]" and an empty array
        // gives "[  ]".
        if (array.length == 1) { return String.valueOf(array[0]); }

        StringBuilder buf = new StringBuilder("[ ");
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            Object o = array[i];
            buf.append(String.valueOf(o)); // don't forget String safety
        }
        buf.append(" ]");
        return buf.toString();
    }
}
