/*
 * Marker interface with no members; implementers become Serializable through it.
 */
package com.renrilin.config;

import java.io.Serializable;

public interface IConfigComponent extends Serializable {

}
