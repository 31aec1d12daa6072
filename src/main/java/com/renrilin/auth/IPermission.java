/*
 * A permission exposed as a single string value.
 */
package com.renrilin.auth;

public interface IPermission {
    String getValue();
}
