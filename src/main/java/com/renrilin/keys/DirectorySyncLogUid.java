/*
 * DirectorySyncLogUid is a typed directory-sync log identifier on top of AbstractGuid, built from
 * a long through of or parsed from its String form.
 */
package com.renrilin.keys;

import javax.annotation.Nonnull;

public class DirectorySyncLogUid extends AbstractGuid<DirectorySyncLogUid> {
    private static final long serialVersionUID = -5777958811870591757L;

    @Nonnull
    public static DirectorySyncLogUid of(long uid) {
        return new DirectorySyncLogUid(uid);
    }

    private DirectorySyncLogUid(long directorySyncLogUid) {
        super(directorySyncLogUid);
    }

    public DirectorySyncLogUid(String directorySyncLogUidStr) {
        super(directorySyncLogUidStr);
    }
}
