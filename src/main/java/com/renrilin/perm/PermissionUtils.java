package com.renrilin.perm;

import com.renrilin.auth.IPermission;
import com.renrilin.pop.auth.Permission;

import java.util.List;

public class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * The permission with the given qualified name, or null if there is none.
     */
    public static Permission getPermission(String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }
        // A linear scan of all constants. A name from another class, or one whose constant was
        // renamed, gives null.
        for (Permission permission : Permission.values()) {
            if (permission.getQualifiedName().equals(qualifiedName)) {
                return permission;
            }
        }
        return null;
    }

    /**
     * True if the granted permissions hold the required one.
     */
    public static boolean isAuthorized(Permission requiredPermission, List<IPermission> grantedPermissions) {
        // A null input denies rather than throws.
        if (requiredPermission == null || grantedPermissions == null) {
            return false;
        }
        for (IPermission granted : grantedPermissions) {
            // The match is by qualified name against getValue, so any IPermission with the same
            // string counts. Null entries are skipped.
            if (granted != null && requiredPermission.getQualifiedName().equals(granted.getValue())) {
                return true;
            }
        }
        return false;
    }
}
