/*
 * Extends License with an optional expiry time, an optional continuation time and an optional base
 * license. Until the continuation time passes, permissions are checked against this license's own
 * set. After it passes, the check is delegated to the base license, or denied if there is none.
 * With no continuation time, the expiry time decides. The protobuf form is a LegacyLicense typed
 * EXPIRE_LICENSE, with the base license as its first child.
 */
package com.renrilin.auth;

import com.renrilin.pop.auth.Permission;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.utils.Time;
import com.google.protobuf.Message;

public class ExpireLicense extends License {

    private static final long serialVersionUID = 1615714430616098969L;

    /**
     * Once this date is passed, the license is expired.
     */
    private Long expireDate;

    /**
     * Once this date is passed, authorization is delegated to the base license.
     */
    private Long continueDate;

    /**
     * May be null; when it is, expired licenses deny every permission.
     */
    private ILicense baseLicense;

    public ExpireLicense() {
        super();
    }

    protected ExpireLicense(Permission... perms) {
        super(perms);
    }

    @Override
    public boolean isAuthorized(Permission requiredPermission) {
        return isAuthorized(requiredPermission, true);
    }
    
    /**
     * Passing false skips the time check entirely. For example, if expireDate is in the past and
     * continueDate is in the future, isContinuationExpired is false and this license's own
     * permissions still apply even though isExpired is true.
     */
    public boolean isAuthorized(Permission requiredPermission, boolean checkForExpired) {
        if (checkForExpired && isContinuationExpired()) {
            if (baseLicense != null) {
                return baseLicense.isAuthorized(requiredPermission);
            }
            return false;
        } else {
            return super.isAuthorized(requiredPermission);
        }
    }

    public boolean isExpired() {
        // Dates are compared with System.currentTimeMillis, so they are epoch milliseconds. A null
        // date never expires, and a date equal to the current time is not yet expired.
        return expireDate != null && expireDate < System.currentTimeMillis();
    }

    /**
     * When continueDate is set it alone decides, even if it is earlier than expireDate.
     */
    public boolean isContinuationExpired() {
        if (continueDate != null) {
            return continueDate < System.currentTimeMillis();
        }
        return isExpired();
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

    public Long getContinueDate() {
        return continueDate;
    }

    public void setContinueDate(Long continueDate) {
        // The assertion runs only with assertions enabled; it requires setExpireDate to be called
        // before a non-null continuation date is set.
        assert (continueDate == null || expireDate != null);
        this.continueDate = continueDate;
    }

    public ILicense getBaseLicense() {
        return baseLicense;
    }

    public void setBaseLicense(ILicense baseLicense) {
        this.baseLicense = baseLicense;
    }

    @Override
    protected void tos(StringBuffer buff) {
        super.tos(buff);
        if (expireDate != null) {
            buff.append(", expireDate=" + Time.getTimeString(expireDate));
            if (isExpired()) {
                buff.append(" EXPIRED");
            }

            // The continuation date is printed only when an expiry date exists.
            if (continueDate != null) {
                buff.append(", continueDate=" + Time.getTimeString(continueDate));
                if (isContinuationExpired()) {
                    buff.append(" CONTINUATION EXPIRED");
                }
            }
        }
        if (baseLicense != null) {
            buff.append(", baseLicense=" + baseLicense);
        }
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof LegacyStructure.LegacyLicense)) {
            throw new ProtoException("Could not deserialize ExpireLicense. The incoming protobuf message is invalid.");
        }
        try {
            LegacyStructure.LegacyLicense protoMessage = (LegacyStructure.LegacyLicense) message;
            super.fromProtobuf(protoMessage);

            // Only the first child is read. Its license type picks the class, and it is
            // deserialized recursively, so base licenses can themselves be expiring ones.
            if (protoMessage.getChildLicensesCount() > 0) {
                LegacyStructure.LegacyLicense baseLicenseMessage = protoMessage.getChildLicenses(0);
                if (baseLicenseMessage.getLicenseType() == LegacyStructure.LicenseType.EXPIRE_LICENSE) {
                    baseLicense = new ExpireLicense();
                } else {
                    baseLicense = new License();
                }
                baseLicense.fromProtobuf(baseLicenseMessage);
            }

            // Absent fields leave the current values unchanged, so reusing an instance keeps its
            // earlier dates.
            if (protoMessage.hasContinueDate()) {
                continueDate = protoMessage.getContinueDate();
            }

            if (protoMessage.hasExpireDate()) {
                expireDate = protoMessage.getExpireDate();
            }

        } catch (ProtoException e) {
            throw e;
        }
    }

    @Override
    public Message toProtobuf() {
        // Starts from the base License encoding and then replaces its LICENSE type with
        // EXPIRE_LICENSE.
        LegacyStructure.LegacyLicense.Builder builder = ((LegacyStructure.LegacyLicense) super.toProtobuf()).toBuilder();

        builder.setLicenseType(LegacyStructure.LicenseType.EXPIRE_LICENSE);

        if (baseLicense != null) {
            builder.addChildLicenses((LegacyStructure.LegacyLicense) baseLicense.toProtobuf());
        }
        if (continueDate != null) {
            builder.setContinueDate(continueDate.longValue());
        }
        if (expireDate != null) {
            builder.setExpireDate(expireDate.longValue());
        }

        assert builder.isInitialized();
        return builder.build();
    }

}
