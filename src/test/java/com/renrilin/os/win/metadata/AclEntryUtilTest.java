/*
 * Checks AclEntryUtil's text form principal:permissions:flags:type, with '/' between list items. A
 * valid entry parses and prints back unchanged. Unknown principals or types give null, unknown
 * permissions are skipped, and a string with only three fields throws.
 */
package com.renrilin.os.win.metadata;

import org.junit.jupiter.api.Test;

import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AclEntryUtilTest {

    @Test
    void aclEntryRoundTripsThroughItsString() {
        // Relies on a local user named root.
        String text = "root:READ_DATA/WRITE_DATA:DIRECTORY_INHERIT/FILE_INHERIT:DENY";
        AclEntry entry = AclEntryUtil.fromString(text);
        assertEquals("root", entry.principal().getName());
        assertEquals(Set.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA), entry.permissions());
        // Flags are compared as a set, yet the printed form below still comes back in the input's
        // order.
        assertEquals(Set.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT), entry.flags());
        assertEquals(AclEntryType.DENY, entry.type());
        assertEquals(text, AclEntryUtil.fromAclEntry(entry));
        assertArrayEquals(new String[] {text}, AclEntryUtil.fromAclEntryList(List.of(entry)));
    }

    @Test
    void badEntriesAreDroppedOrRefused() {
        assertNull(AclEntryUtil.fromString("no-such-user-c42-test:READ_DATA::ALLOW"));
        assertNull(AclEntryUtil.fromString("root:READ_DATA::MAYBE"));
        // unknown permissions and empty flags are skipped, the rest is kept
        assertEquals("root:READ_DATA::ALLOW", AclEntryUtil.fromAclEntry(AclEntryUtil.fromString("root:READ_DATA/FLY::ALLOW")));
        assertThrows(IllegalArgumentException.class, () -> AclEntryUtil.fromString("root:READ_DATA:ALLOW"));
        // fromArray leaves out the entry that parsed to null.
        assertEquals(1, AclEntryUtil.fromArray(new String[] {"root:READ_DATA::ALLOW", "no-such-user-c42-test:READ_DATA::ALLOW"}).size());
    }
}
