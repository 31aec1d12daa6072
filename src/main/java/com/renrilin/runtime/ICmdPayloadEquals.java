package com.renrilin.runtime;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Interface that provides an equals method for CmdPayloads.
 * This provides an implementation of equals that will immediately work for most payloads by examining
 * all of its members.  It can be overridden in cases where something more complex is used.
 *
 */
public interface ICmdPayloadEquals {

    public default boolean cmdPayloadEquals(ICmdPayloadEquals actualCmd) {
        // Transient fields are skipped. Fields are compared for this class and its direct
        // superclass, but none higher.
        return EqualsBuilder.reflectionEquals(this, actualCmd, false,
                this.getClass().getSuperclass());
    }

}
