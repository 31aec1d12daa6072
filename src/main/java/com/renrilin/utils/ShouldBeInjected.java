package com.renrilin.utils;

/**
 * Marks references that should be supplied through dependency injection.
 */
public @interface ShouldBeInjected {

}
