/*
 * HoldPolicyUid is a typed hold-policy identifier on top of AbstractGuid, built from a long
 * through of or from its String form.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class HoldPolicyUid extends AbstractGuid<HoldPolicyUid> {

    private static final long serialVersionUID = 7566569639865921122L;

    @Nonnull
    public static HoldPolicyUid of(long uid) {
        return new HoldPolicyUid(uid);
    }

    private HoldPolicyUid(long holdPolicyUid) {
        super(holdPolicyUid);
    }

    public HoldPolicyUid(String holdPolicyUidStr) {
        super(holdPolicyUidStr);
    }

}
