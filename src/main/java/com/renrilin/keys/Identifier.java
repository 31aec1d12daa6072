/*
 * Identifier is a serializable identifier contract whose implementations render themselves as text
 * through asString.
 */
package com.renrilin.keys;

import java.io.Serializable;

public interface Identifier extends Serializable {

    public String asString();
}
