/*
 * Registers a String conversion for eight identifier types with the base custom-type registry.
 * Each type is parsed through its public String constructor and turned back into text through
 * AbstractGuid.toString.
 */
package com.renrilin.keys;

import com.renrilin.rest.customtype.BaseCustomTypeRegistry;
import com.renrilin.rest.customtype.CustomTypeRegistryInitializationMethod;

public class AbstractGuidCustomTypeRegistry extends BaseCustomTypeRegistry {

    /**
     * The constructor is private because the class is only used through its static init.
     */
    private AbstractGuidCustomTypeRegistry() {
        // hide
    }

    /**
     * Each register call pairs a type with its wire type String, a parser and a formatter.
     */
    @CustomTypeRegistryInitializationMethod
    public static void init() {
        register(ArchiveGuid.class, String.class, ArchiveGuid::new, AbstractGuid::toString);
        register(ClusterGuid.class, String.class, ClusterGuid::new, AbstractGuid::toString);
        register(ComputerGuid.class, String.class, ComputerGuid::new, AbstractGuid::toString);
        register(DestinationGuid.class, String.class, DestinationGuid::new, AbstractGuid::toString);
        register(EventUid.class, String.class, EventUid::new, AbstractGuid::toString);
        register(HoldPolicyUid.class, String.class, HoldPolicyUid::new, AbstractGuid::toString);
        register(NodeGuid.class, String.class, NodeGuid::new, AbstractGuid::toString);
        register(PlanUid.class, String.class, PlanUid::new, AbstractGuid::toString);
    }
}
