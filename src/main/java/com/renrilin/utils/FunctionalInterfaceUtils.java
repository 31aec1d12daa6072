package com.renrilin.utils;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Utilities that promote the use of method handles,
 * passing behavior around as data,
 * and thinking in "data-first" terms.
 *
 */
public abstract class FunctionalInterfaceUtils {

    private FunctionalInterfaceUtils() {}

    private static class NoopRunnable implements Runnable {

        @Override
        public void run() {}

        @Override
        public boolean equals(Object o) {
            // Any two instances are equal because the type holds no state.
            return o == this || (o != null && o.getClass() == getClass());
        }

        @Override
        public int hashCode() {
            return NoopRunnable.class.hashCode();
        }

        @Override
        public String toString() {
            return "NoopRunnable{}";
        }

    }

    private static class NoopConsumer<T> implements Consumer<T> {

        @Override
        public void accept(T t) {}

        @Override
        public boolean equals(Object o) {
            return o == this || (o != null && o.getClass() == getClass());
        }

        @Override
        public int hashCode() {
            return NoopConsumer.class.hashCode();
        }

        @Override
        public String toString() {
            return "NoopConsumer{}";
        }
    }

    private static class NoopBiConsumer<T, U> implements BiConsumer<T, U> {

        @Override
        public void accept(T t, U u) {}

        @Override
        public boolean equals(Object o) {
            return o == this || (o != null && o.getClass() == getClass());
        }

        @Override
        public int hashCode() {
            return NoopBiConsumer.class.hashCode();
        }

        @Override
        public String toString() {
            return "NoopBiConsumer{}";
        }
    }

    /**
     * Only instances from noopRunnable() count. Null and any other do-nothing Runnable return
     * false.
     */
    public static boolean isNoop(Runnable runnable) {
        return runnable != null && runnable.getClass() == NoopRunnable.class;
    }

    public static boolean isNoop(Consumer<?> consumer) {
        return consumer != null && consumer.getClass() == NoopConsumer.class;
    }

    public static boolean isNoop(BiConsumer<?, ?> biConsumer) {
        return biConsumer != null && biConsumer.getClass() == NoopBiConsumer.class;
    }

    public static Runnable noopRunnable() {
        return new NoopRunnable();
    }

    public static <T> Consumer<T> noopConsumer() {
        return new NoopConsumer<T>();
    }

    public static <T, U> BiConsumer<T, U> noopBiConsumer() {
        return new NoopBiConsumer<T, U>();
    }

    /**
     * Concatenate two {@link Runnable} objects
     */
    public static Runnable and(final Runnable first, final Runnable second) {
        // A null first fails with NullPointerException at getClass, just as a null second fails
        // here.
        Objects.requireNonNull(second);
        // A no-op first is dropped so the result is not wrapped. A no-op second is still wrapped
        // and run.
        if (first.getClass() == NoopRunnable.class) {
            return second;
        }
        return () -> {
            first.run();
            second.run();
        };
    }

    /**
     * Concatenate {@link Runnable} objects
     */
    public static Runnable and(final Runnable first, final Runnable second, final Runnable... optional) {
        // without additional runnables, fall back to the two-argument form
        if (optional == null || optional.length == 0) {
            return and(first, second);
        }
        // No-ops are removed before composing. A null element fails here with
        // NullPointerException.
        final List<Runnable> list = Stream.concat(Stream.of(first, second), Stream.of(optional))
                .filter(r -> r.getClass() != NoopRunnable.class)
                .collect(Collectors.toList());
        switch (list.size()) {
            case 0:
                // Returns a fresh no-op so isNoop still recognises the combined result.
                return noopRunnable();
            case 1:
                // A single remaining runnable is returned as is, without a wrapper.
                return list.get(0);
            default:
                // Runs in argument order. A runnable that throws stops the ones after it.
                return () -> list.forEach(Runnable::run);
        }
    }

    /**
     * Run a {@link Runnable} after a {@link Consumer}.
     */
    public static <T> Consumer<T> and(final Consumer<T> consumer, final Runnable runnable) {
        Objects.requireNonNull(consumer);
        // Only the runnable is tested for no-op. A no-op consumer is still wrapped and called.
        if (runnable.getClass() == NoopRunnable.class) {
            return consumer;
        }
        return t -> {
            consumer.accept(t);
            runnable.run();
        };
    }

    /**
     * Run a {@link Consumer} after a {@link Runnable}.
     */
    public static <T> Consumer<T> and(final Runnable runnable, final Consumer<T> consumer) {
        Objects.requireNonNull(consumer);
        if (runnable.getClass() == NoopRunnable.class) {
            return consumer;
        }
        return t -> {
            runnable.run();
            consumer.accept(t);
        };
    }

    public static <T, U> BiConsumer<T, U> and(final BiConsumer<T, U> biConsumer, final Runnable runnable) {
        Objects.requireNonNull(biConsumer);
        if (runnable.getClass() == NoopRunnable.class) {
            return biConsumer;
        }
        return (t, u) -> {
            biConsumer.accept(t, u);
            runnable.run();
        };
    }

    /**
     * Run a {@link BiConsumer} after a {@link Runnable}.
     */
    public static <T, U> BiConsumer<T, U> and(final Runnable runnable, final BiConsumer<T, U> biConsumer) {
        Objects.requireNonNull(biConsumer);
        if (runnable.getClass() == NoopRunnable.class) {
            return biConsumer;
        }
        return (t, u) -> {
            runnable.run();
            biConsumer.accept(t, u);
        };
    }

    /**
     * Convert a {@link Consumer} to a {@link UnaryOperator} by making the Consumer act like the identity function for T.
     * This is approximately like the 'doto' macro in Clojure.
     */
    public static <T> UnaryOperator<T> toPassthroughOperator(final Consumer<T> consumer) {
        // A no-op consumer has no side effect, so plain identity is returned instead of a wrapper.
        if (consumer.getClass() == NoopConsumer.class) {
            return UnaryOperator.identity();
        }
        return value -> {
            consumer.accept(value);
            return value;
        };
    }

    /**
     * Wrap a Runnable in a Consumer that ignores its argument
     */
    public static <T> Consumer<T> toConsumer(final Runnable runnable) {
        if (runnable.getClass() == NoopRunnable.class) {
            // Keeps the no-op marker so later composition can still skip it.
            return noopConsumer();
        }
        return value -> runnable.run();
    }

    /**
     * Wrap a Supplier in a Function that ignores its argument and returns the supplier's value
     */
    public static <T, R> Function<T, R> toFunction(final Supplier<R> supplier) {
        return value -> supplier.get();
    }

    public static <T, U> BiConsumer<T, U> toBiConsumer(final Consumer<T> tConsumer, final Consumer<U> uConsumer) {
        // if both consumers are Noops, return a Noop BiConsumer
        if (tConsumer.getClass() == NoopConsumer.class && uConsumer.getClass() == NoopConsumer.class) {
            return noopBiConsumer();
        }
        // otherwise, return a BiConsumer that calls both consumers in one go
        return (t, u) -> {
            // The T consumer always runs before the U consumer.
            tConsumer.accept(t);
            uConsumer.accept(u);
        };
    }

    /**
     * Convert a Function {@code T -> U} into a Function {@code T -> Pair<T, U>}.
     */
    public static <T, U> Function<T, Pair<T, U>> toPairFunction(final Function<T, U> function) {
        Objects.requireNonNull(function);
        return t -> Pair.of(t, function.apply(t));
    }

    public static <T, U, V> Function<T, Pair<U, V>> toPairFunction(final Function<T, U> functionOne, final Function<T, V> functionTwo) {
        Objects.requireNonNull(functionOne);
        Objects.requireNonNull(functionTwo);
        // functionOne is applied before functionTwo, each once per call, on the same input.
        return t -> Pair.of(functionOne.apply(t), functionTwo.apply(t));
    }

    /**
     * Convert a {@link BiConsumer BiConsumer&lt;T, U&gt;} to a {@link Consumer Consumer&lt;Pair&lt;T, U&gt;&gt;}.
     * Assumes all operations performed by the BiConsumer are safe on nulls.
     */
    public static <T, U> Consumer<Pair<T, U>> toPairConsumer(final BiConsumer<T, U> biConsumer) {
        // The pair is never read for a no-op, so even a null pair is accepted.
        if (biConsumer.getClass() == NoopBiConsumer.class) {
            return noopConsumer();
        }
        return pair -> biConsumer.accept(pair.getOne(), pair.getTwo());
    }

    /**
     * Perform the action if the value passes the given condition test
     */
    public static <T> Consumer<T> performWhen(final Predicate<T> condition, final Consumer<T> action) {
        return val -> {
            // The condition is evaluated on every call, not once when the consumer is built.
            if (condition.test(val)) {
                action.accept(val);
            }
        };
    }

    /**
     * Return a Runnable that runs a Consumer with the given value
     */
    public static <T> Runnable runWith(final Consumer<T> consumer, final T value) {
        // value is captured when runWith is called, and that same object is passed on every run.
        return () -> consumer.accept(value);
    }

    /**
     * Return a Supplier that returns the result of calling a Function with the given value
     */
    public static <T, R> Supplier<R> applyWith(final Function<T, R> function, final T value) {
        return () -> function.apply(value);
    }

    /**
     * Apply the mapper to the value, or return null if the value is null.
     */
    public static <T, R> R mapIfNotNull(final T value, final Function<T, R> mapper) {
        // The mapper may itself return null, so a null result does not prove value was null.
        return value == null ? null : mapper.apply(value);
    }

    /**
     * Explicitly typecast a method reference that refers to a Function.
     *
     * Can be useful for disambiguation.
     */
    public static <T, R> Function<T, R> asFunction(final Function<T, R> function) {
        // Returns the same object. The parameter type only gives a lambda or method reference its
        // target type.
        return function;
    }

    /**
     * Explicitly typecast a method reference that refers to a BiFunction.
     *
     * Can be useful for disambiguation.
     */
    public static <T, U, R> BiFunction<T, U, R> asBiFunction(final BiFunction<T, U, R> biFunction) {
        return biFunction;
    }

    /**
     * Explicitly typecast a method reference that refers to a Consumer.
     *
     * Can be useful for disambiguation.
     */
    public static <T> Consumer<T> asConsumer(final Consumer<T> consumer) {
        return consumer;
    }

    /**
     * Explicitly typecast a method reference that refers to a BiConsumer.
     *
     * Can be useful for disambiguation.
     */
    public static <T, U> BiConsumer<T, U> asBiConsumer(final BiConsumer<T, U> biConsumer) {
        return biConsumer;
    }

    /**
     * Explicitly typecast a method reference that refers to a Predicate.
     *
     * Can be useful for disambiguation.
     */
    public static <T> Predicate<T> asPredicate(final Predicate<T> predicate) {
        return predicate;
    }
}
