package com.renrilin.utils;

import java.util.Optional;

public class OptionalUtils {

    /**
     * Casts the optional to the supplied type T if it is an instance of type T or empty.
     *
     * @param optional
     * @param asType
     * @return the cast optional or empty
     */
    public static <T> Optional<T> castIfIsInstance(Optional<?> optional, Class<T> asType) {
        // An empty optional, or a value of another type, gives empty instead of a
        // ClassCastException.
        return optional.filter(asType::isInstance).map(asType::cast);
    }
}
