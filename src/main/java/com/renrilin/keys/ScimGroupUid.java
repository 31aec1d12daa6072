/*
 * ScimGroupUid is a typed SCIM group identifier on top of AbstractGuid. It offers of overloads for
 * both a long and a String, and the String overload simply calls the public String constructor.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class ScimGroupUid extends AbstractGuid<ScimGroupUid> {

    private static final long serialVersionUID = -2580081240481272187L;

    private ScimGroupUid(long scimGroupUid) {
        super(scimGroupUid);
    }

    public ScimGroupUid(String scimGroupUidStr) {
        super(scimGroupUidStr);
    }

    @Nonnull
    public static ScimGroupUid of(long uid) {
        return new ScimGroupUid(uid);
    }

    @Nonnull
    public static ScimGroupUid of(String uid) {
        return new ScimGroupUid(uid);
    }
}
