/*
 * NodeGuid is a typed node identifier on top of AbstractGuid, built from a long through of or from
 * its String form.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class NodeGuid extends AbstractGuid<NodeGuid> {
    private static final long serialVersionUID = -3012271927865560999L;

    @Nonnull
    public static NodeGuid of(long nodeGuid) {
        return new NodeGuid(nodeGuid);
    }

    private NodeGuid(long nodeGuid) {
        super(nodeGuid);
    }

    public NodeGuid(String nodeGuidStr) {
        super(nodeGuidStr);
    }

}
