/*
 * Holds a license name, key, reference id and a set of qualified permission names. isAuthorized
 * turns those names into IPermission objects through PermissionUtils and caches them in permsList,
 * and every change to the set clears that cache. The set and the cache are guarded by locking on
 * the set. Instances round-trip through LegacyLicense protobuf messages, and toString builds its
 * text through the overridable tos.
 */
package com.renrilin.auth;

import com.renrilin.perm.PermissionUtils;
import com.renrilin.pop.auth.Permission;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class License implements ILicense {

    private static final long serialVersionUID = -3663573021611479788L;

    private String name;

    private String key;

    private String referenceId;
    /**
     * Holds qualified names, so adding the same permission twice keeps one entry; it is also the
     * lock object for permsList.
     */
    private final Set<String> permissions = new HashSet<String>();

    /**
     * Transient, so it is null after Java deserialization and rebuilt on the next getPermissions
     * call.
     */
    private transient List<IPermission> permsList;

    public License() {
    }

    public License(Permission... permissions) {
        addPermissions(permissions);
    }

    /**
     * Each mutator clears the cache inside the same lock, so the next getPermissions call rebuilds
     * it from the current names.
     */
    public void addPermissions(Collection<Permission> perms) {
        synchronized (permissions) {
            for (Permission p : perms) {
                permissions.add(p.getQualifiedName());
            }
            permsList = null;
        }
    }

    public void addPermissions(Permission... permissions) {
        synchronized (this.permissions) {
            for (Permission perm : permissions) {
                this.permissions.add(perm.getQualifiedName());
            }
            permsList = null;
        }
    }

    public void removePermissions(Permission... permissions) {
        synchronized (this.permissions) {
            for (Permission perm : permissions) {
                this.permissions.remove(perm.getQualifiedName());
            }
            permsList = null;
        }
    }

    public boolean isAuthorized(Permission requiredPermission) {
        return PermissionUtils.isAuthorized(requiredPermission, getPermissions());
    }

    /**
     * Names for which PermissionUtils.getPermission returns null are left out of the list. The
     * cached list itself is returned, so every caller shares the same instance until the next
     * change.
     */
    public List<IPermission> getPermissions() {
        synchronized (permissions) {
            if (permsList == null) {
                permsList = new ArrayList<IPermission>();

                for (String s : permissions) {
                    IPermission perm = PermissionUtils.getPermission(s);
                    if (perm != null) {
                        permsList.add(perm);
                    }
                }
            }

            return permsList;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    protected String getReferenceId() {
        return referenceId;
    }

    protected void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    protected String toStringPermissions() {
        synchronized (permissions) {
            return String.valueOf(permissions);
        }
    }

    @Override
    public final String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(getClass().getSimpleName());
        buff.append("@");
        buff.append(hashCode());
        buff.append("[ ");
        tos(buff);
        buff.append(" ]");
        return buff.toString();
    }

    protected void tos(StringBuffer buff) {
        String refId = getReferenceId();
        // "na" is printed when no reference id is set.
        buff.append((refId != null ? refId : "na"));
        // The key is printed only when it has a value and differs from the fixed string shown.
        if (LangUtils.hasValue(getKey()) && !"0000000000000000".equals(getKey())) {
            buff.append(", key=" + key);
        }
        buff.append(", permissions=" + toStringPermissions());
    }

    @Override
    public Message toProtobuf() {
        LegacyStructure.LegacyLicense.Builder builder = LegacyStructure.LegacyLicense.newBuilder();

        builder.setLicenseType(LegacyStructure.LicenseType.LICENSE);

        if (key != null) {
            builder.setKey(key);
        }

        if (name != null) {
            builder.setName(name);
        }

        if (referenceId != null) {
            builder.setReferenceId(referenceId);
        }

        if (permissions != null) {
            builder.addAllPermissions(permissions);
        }

        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof LegacyStructure.LegacyLicense)) {
            throw new ProtoException("Could not deserialize " + getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");
        }
        LegacyStructure.LegacyLicense incomingLicense = (LegacyStructure.LegacyLicense) message;
        // Absent fields keep the values already held.
        if (incomingLicense.hasKey()) {
            key = incomingLicense.getKey();
        }

        if (incomingLicense.hasName()) {
            name = incomingLicense.getName();
        }

        if (incomingLicense.hasReferenceId()) {
            referenceId = incomingLicense.getReferenceId();
        }

        // The set is replaced only when the message has at least one permission; an empty list
        // leaves the current permissions unchanged.
        if (incomingLicense.getPermissionsCount() > 0) {
            permissions.clear();
            for (String p : incomingLicense.getPermissionsList()) {
                permissions.add(p);
            }
            permsList = null;
        }
    }
}
