/*
 * Event carrying a collection whose elements registerCollection matchers search.
 */
package com.renrilin.test;

import java.util.Collection;

@FunctionalInterface
public interface TestBusCollectionEvent extends TestBusEvent {
	Collection<?> collection();
}
