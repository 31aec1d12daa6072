/*
 * Holds a configurable HTTP setting registered through the property annotations: the maximum
 * request size read, in characters, which takes effect only after a restart.
 */
package com.renrilin.rest;

import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

@PropertyContainer()
public class HttpConfig {
    /**
     * Max request size in characters; the default is 4MB (4194304).
     */
    @Property(name = "c42.http.maxRequestSize", defaultValue = "4194304", requiresRestart = true)
    @PropertyDescription("Sets the max request size in characters to be read.")
    public static final IntProperty HTTP_MAX_REQUEST_SIZE = IntProperty.create();
}
