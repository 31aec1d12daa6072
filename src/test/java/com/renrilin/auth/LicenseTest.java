/*
 * Exercises the licence classes that decide whether a permission is granted. A plain licence holds
 * a permission set and can be copied through its protobuf form. An expiring licence adds an expire
 * date, an optional continue date and an optional base licence, which it falls back to once it has
 * expired. Permission lookup resolves permissions by qualified name. Each test builds its own
 * licences, so no state is shared between tests except the system properties set in the clock
 * test.
 */
package com.renrilin.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.perm.PermissionUtils;
import com.renrilin.pop.auth.Permission;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.StringValue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseTest {

    /** 2000-01-01, long past. */
    private static final long PAST = 946684800000L;
    /** 2200-01-01, far ahead. */
    private static final long FUTURE = 7258118400000L;

    @Test
    void licenceGrantsOnlyItsPermissionsAndRoundTrips() throws Exception {
        License license = new License(Permission.BACKUP, Permission.RESTORE);
        license.setName("Home");
        license.setKey("ABCD-1234");
        assertTrue(license.isAuthorized(Permission.BACKUP));
        assertFalse(license.isAuthorized(Permission.CLOUD_BACKUP));
        // Removing RESTORE after construction must revoke it, so the permission set can change
        // after the licence is built.
        license.removePermissions(Permission.RESTORE);
        assertFalse(license.isAuthorized(Permission.RESTORE));
        license.addPermissions(Arrays.asList(Permission.CUSTOM_KEY));
        assertTrue(license.isAuthorized(Permission.CUSTOM_KEY));

        License copy = new License();
        // The copy starts empty, so every name, key and permission it reports must come from the
        // protobuf alone.
        copy.fromProtobuf(license.toProtobuf());
        assertEquals("Home", copy.getName());
        assertEquals("ABCD-1234", copy.getKey());
        for (Permission p : Permission.values()) {
            assertEquals(license.isAuthorized(p), copy.isAuthorized(p), p.name());
        }
        // A message of the wrong protobuf type and a null message must both be rejected with
        // ProtoException, not ignored.
        assertThrows(ProtoException.class, () -> copy.fromProtobuf(StringValue.of("x")));
        assertThrows(ProtoException.class, () -> copy.fromProtobuf(null));

        // a licence that has already answered takes the permissions it reads
        copy.fromProtobuf(new License(Permission.RESTORE).toProtobuf());
        assertFalse(copy.isAuthorized(Permission.BACKUP));
        assertTrue(copy.isAuthorized(Permission.RESTORE));
    }

    @Test
    void permissionsAreLookedUpByQualifiedName() {
        assertEquals(Permission.RESTORE, PermissionUtils.getPermission(Permission.RESTORE.getQualifiedName()));
        // The bare enum name is not a qualified name, so the lookup finds nothing and returns
        // null.
        assertEquals(null, PermissionUtils.getPermission("RESTORE"));
        // The lambda implements IPermission with only a qualified name, so the RESTORE check
        // passes only if matching compares qualified names and not object identity.
        List<IPermission> granted = Arrays.asList(Permission.BACKUP, () -> Permission.RESTORE.getQualifiedName());
        assertTrue(PermissionUtils.isAuthorized(Permission.RESTORE, granted));
        assertFalse(PermissionUtils.isAuthorized(Permission.CUSTOM_KEY, granted));
        assertFalse(PermissionUtils.isAuthorized(null, granted));
    }

    /**
     * Builds an expiring licence for BACKUP and CLOUD_BACKUP. A null expire or continue date
     * leaves that date unset.
     */
    private static ExpireLicense expiring(Long expire, Long continueDate) {
        ExpireLicense license = new ExpireLicense(Permission.BACKUP, Permission.CLOUD_BACKUP);
        license.setExpireDate(expire);
        license.setContinueDate(continueDate);
        return license;
    }

    @Test
    void expiredLicenceFallsBackToItsBaseLicence() {
        ExpireLicense expired = expiring(PAST, null);
        assertTrue(expired.isExpired());
        // With no base licence set, an expired licence grants nothing, not even its own BACKUP.
        assertFalse(expired.isAuthorized(Permission.BACKUP));
        expired.setBaseLicense(new License(Permission.BACKUP));
        assertTrue(expired.isAuthorized(Permission.BACKUP));
        // After expiry only the base licence's permissions count, so CLOUD_BACKUP is refused even
        // though the expired licence lists it.
        assertFalse(expired.isAuthorized(Permission.CLOUD_BACKUP));
        assertTrue(expired.toString().contains("EXPIRED"));

        ExpireLicense current = expiring(FUTURE, null);
        current.setBaseLicense(new License(Permission.RESTORE));
        assertFalse(current.isExpired());
        assertTrue(current.isAuthorized(Permission.CLOUD_BACKUP));
        // While the licence is current, its own permissions apply and the base licence's RESTORE
        // is not added to them.
        assertFalse(current.isAuthorized(Permission.RESTORE));
        // With no expire date at all the licence never expires and grants its own permissions.
        assertTrue(expiring(null, null).isAuthorized(Permission.BACKUP));
    }

    @Test
    void aMovedClockDoesNotRenewAnExpiredLicence() {
        System.setProperty("c42.env", "dev");
        // The offset is PAST minus now minus 86,400,000 ms (one day), so the shifted clock reads
        // one day before PAST. By that clock neither date has arrived yet, and the test expects
        // the licence to stay expired anyway.
        System.setProperty("c42.system.time.offset", String.valueOf(PAST - System.currentTimeMillis() - 86_400_000L));
        try {
            ExpireLicense expired = expiring(PAST, PAST);
            assertTrue(expired.isExpired());
            assertFalse(expired.isAuthorized(Permission.BACKUP));
        } finally {
            System.clearProperty("c42.system.time.offset");
            System.clearProperty("c42.env");
        }
    }

    @Test
    void continueDateDecidesOnceSet() {
        // expired, but still within its continuation
        ExpireLicense continued = expiring(PAST, FUTURE);
        // The licence is expired (isExpired is true), yet a continue date in the future still
        // grants CLOUD_BACKUP.
        assertTrue(continued.isExpired());
        assertTrue(continued.isAuthorized(Permission.CLOUD_BACKUP));
        // the continuation has ended although the expiry date has not
        ExpireLicense ended = expiring(FUTURE, PAST);
        assertTrue(ended.isContinuationExpired());
        assertFalse(ended.isAuthorized(Permission.CLOUD_BACKUP));
        // only the caller that asks for no expiry check gets the licence's own permissions
        assertTrue(ended.isAuthorized(Permission.CLOUD_BACKUP, false));
    }

    @Test
    void expireLicenceRoundTripsWithItsBaseLicence() throws Exception {
        ExpireLicense nested = expiring(PAST, null);
        nested.setBaseLicense(new License(Permission.RESTORE));
        // The continue date is PAST plus 1000 ms, one second after PAST and still long gone. That
        // makes the outer licence expired, its continuation ended, and its base licence expired as
        // well.
        ExpireLicense license = expiring(PAST, PAST + 1000);
        license.setBaseLicense(nested);

        // An expiring licence writes the legacy message type tagged EXPIRE_LICENSE, and the cast
        // only succeeds for that message type.
        LegacyStructure.LegacyLicense proto = (LegacyStructure.LegacyLicense) license.toProtobuf();
        assertEquals(LegacyStructure.LicenseType.EXPIRE_LICENSE, proto.getLicenseType());
        ExpireLicense copy = new ExpireLicense();
        copy.fromProtobuf(proto);
        assertEquals(PAST, copy.getExpireDate());
        assertEquals(PAST + 1000, copy.getContinueDate());
        // The nested base licence must come back as an ExpireLicense, not flattened to a plain
        // License.
        assertInstanceOf(ExpireLicense.class, copy.getBaseLicense());
        // Both expiring layers are expired, so BACKUP is refused. Only RESTORE from the innermost
        // plain licence survives, and BACKUP returns only when the expiry check is turned off.
        assertFalse(copy.isAuthorized(Permission.BACKUP));
        assertTrue(copy.isAuthorized(Permission.RESTORE));
        assertTrue(copy.isAuthorized(Permission.BACKUP, false));
        assertThrows(ProtoException.class, () -> copy.fromProtobuf(StringValue.of("x")));
    }
}
