/*
 * Marker type that TestBus posts and its listeners subscribe to.
 */
package com.renrilin.test;

public interface TestBusEvent {
}
