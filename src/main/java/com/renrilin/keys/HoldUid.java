/*
 * HoldUid is a typed hold identifier on top of AbstractGuid, created only from a long. It provides
 * a shared -1 sentinel, invalid(), for a missing hold.
 */
package com.renrilin.keys;

import java.util.Optional;

import javax.annotation.Nonnull;

public class HoldUid extends AbstractGuid<HoldUid> {

    private static final long serialVersionUID = -5675732607150853109L;
    /**
     * The sentinel is built once from -1, and invalid() returns this same instance on every call.
     */
    private static final HoldUid INVALID_HOLD_UID = new HoldUid(-1);

    @Nonnull
    public static HoldUid of(long uid) {
        return new HoldUid(uid);
    }

    public static Optional<HoldUid> ofNullable(Long uid) {
        if (uid == null) {
            return Optional.empty();
        }

        return Optional.of(HoldUid.of(uid));
    }

    private HoldUid(long holdUid) {
        super(holdUid);
    }

    public static HoldUid invalid() {
        return INVALID_HOLD_UID;
    }

    /**
     * isValid compares against the sentinel with equals rather than by reference.
     */
    public boolean isValid() {
        return !this.equals(INVALID_HOLD_UID);
    }
}
