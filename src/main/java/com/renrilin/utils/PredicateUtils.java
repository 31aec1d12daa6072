package com.renrilin.utils;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class PredicateUtils {

    @Deprecated
    public static <T> Predicate<T> not( Predicate<T> input ) {
        return input.negate();
    }

    /**
     * When applied to an object, compares the result of the getter to the given value and returns if they are equal
     */
    public static <T, F> Predicate<T> fieldEquals( Function<T,F> getter, F value ) {
        return object -> Objects.equals( getter.apply( object ), value );
    }

    /**
     * When applied to an object, runs the getter on the given otherObject and compares the result to that of from the
     * object. In short, generically checks if two objects have parallel field values.
     */
    public static <T, F> Predicate<T> fieldMatches( Function<T,F> getter, T otherObject ) {
        // The getter runs on otherObject once, here; later changes to otherObject are not seen.
        return fieldEquals( getter, getter.apply( otherObject ) );
    }

    /**
     * Whenever included within a .anyMatch, .allMatch, or .filter statement, will count the number of times that the
     * predicate is tested, and return true for every {@code interval}th time.
     */
    public static <T> Predicate<T> matchEvery( int interval ) {
        // One count is shared by every test of the returned predicate, across all streams. E.g.
        // interval 3 gives true on the 3rd, 6th, 9th test. Interval 0 throws ArithmeticException
        // on the first test.
        AtomicLong counter = new AtomicLong();
        return val -> counter.incrementAndGet() % interval == 0;
    }

}
