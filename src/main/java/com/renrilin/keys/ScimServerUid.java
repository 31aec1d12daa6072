/*
 * ScimServerUid is a typed SCIM server identifier on top of AbstractGuid. Its constructors are
 * package-private, so code outside the package builds instances only through the two of overloads.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class ScimServerUid extends AbstractGuid<ScimServerUid> {

    private static final long serialVersionUID = -6367975260975433792L;

    ScimServerUid(long guid) {
        super(guid);
    }

    ScimServerUid(String guid) {
        super(guid);
    }

    @Nonnull
    public static ScimServerUid of(long uid) {
        return new ScimServerUid(uid);
    }

    @Nonnull
    public static ScimServerUid of(String uid) {
        return new ScimServerUid(uid);
    }

}
