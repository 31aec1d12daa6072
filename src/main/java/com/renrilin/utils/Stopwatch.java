/*
 * Measures wall-clock milliseconds from a start mark, using Time.getNowInMillis.
 */
package com.renrilin.utils;

import java.io.Serializable;

public class Stopwatch implements Serializable, Cloneable {

    private static final long serialVersionUID = 7858948392265953213L;
    private long start;
    private long stop;
    /**
     * -1 means running, and getElapsed then measures up to the current time. Any other value is
     * the frozen result of stop.
     */
    private long elapsed = -1;

    public Stopwatch() {
        reset();
    }

    /**
     * Returns the time measured so far, then restarts timing from now.
     */
    public long reset() {
        long tmpElapsed = getElapsed();
        start = Time.getNowInMillis();
        elapsed = -1;
        return tmpElapsed;
    }

    /**
     * Measures from the last reset, so calling it twice overwrites the first result with a longer
     * one.
     */
    public long stop() {
        stop = Time.getNowInMillis();
        elapsed = stop - start;
        return elapsed;
    }

    public long getElapsed() {
        if( elapsed == -1 ) {
            return Time.getNowInMillis() - start;
        } else {
            return elapsed;
        }
    }

    /**
     * Integer division truncates: 1999 ms gives 1.
     */
    public long getElapsedInSeconds() {
        return getElapsed() / 1000;
    }

    @Override
    public String toString() {
        return Time.getLoggingElapsedTimeShortString( getElapsed() );
    }

    @Override
    public Stopwatch clone() {
        // The constructor's reset is overwritten by the field copies, so the clone keeps the
        // original's start and running state.
        Stopwatch copy = new Stopwatch();
        copy.start = this.start;
        copy.stop = this.stop;
        copy.elapsed = this.elapsed;
        return copy;
    }
}
