/*
 * BackupSetId is a typed identifier on top of AbstractGuid, with a shared default instance and a
 * null-tolerant factory.
 */
package com.renrilin.keys;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Used for identifying a BackupSet.
 */
public class BackupSetId extends AbstractGuid<BackupSetId> {
    private static final long serialVersionUID = 5807202345191286505L;
    public static final long DEFAULT_VALUE = 1L;
    /**
     * The default instance is built once at class initialization from DEFAULT_VALUE, which is 1.
     */
    public static final BackupSetId DEFAULT_ID = of(DEFAULT_VALUE);

    @Nonnull
    public static BackupSetId of(long backupSetId) {
        return new BackupSetId(backupSetId);
    }

    /**
     * A null input gives Optional.empty(). Any other value is unboxed and wrapped through of, so
     * 7L gives an Optional holding a BackupSetId of 7.
     */
    public static Optional<BackupSetId> ofNullable(Long backupSetId) {
        if (backupSetId == null) {
            return Optional.empty();
        }

        return Optional.of(BackupSetId.of(backupSetId));
    }

    private BackupSetId(long backupSetId) {
        super(backupSetId);
    }

    public BackupSetId(String backupSetIdStr) {
        super(backupSetIdStr);
    }

}
