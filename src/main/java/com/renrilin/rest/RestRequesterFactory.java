/*
 * Functional source of RestRequester builders, so a lambda or method reference can supply one.
 */
package com.renrilin.rest;

@FunctionalInterface
public interface RestRequesterFactory {
    RestRequester.RestRequesterBuilder newBuilder();
}
