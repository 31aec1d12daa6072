package com.renrilin.pop.auth;

import com.renrilin.auth.IPermission;

/**
 * The features a licence can grant. A permission is stored by its qualified name.
 */
public enum Permission implements IPermission {
    /**
     * Permissions are stored by qualified name, so renaming a constant or moving this enum changes
     * the stored strings, and existing stored ones no longer match.
     */
    BACKUP,
    RESTORE,
    CLOUD_BACKUP,
    ARCHIVE_PASSWORD,
    CUSTOM_KEY;

    /**
     * The class and constant name, e.g. <code>com.renrilin.pop.auth.Permission.BACKUP</code>.
     */
    public String getQualifiedName() {
        return getDeclaringClass().getName() + "." + name();
    }

    @Override
    public String getValue() {
        return getQualifiedName();
    }
}
