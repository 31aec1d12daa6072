/*
 * Redeclares close() without checked exceptions for plain try-with-resources use.
 */
package com.renrilin.jna.pool;

public interface IResettableObject extends AutoCloseable {

    @Override void close();
}
