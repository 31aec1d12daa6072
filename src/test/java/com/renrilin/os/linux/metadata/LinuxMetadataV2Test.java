/*
 * Fills LinuxMetadataV2 from a native lstat of a fresh file and round-trips it through Serializer.
 * The copy is checked against the JDK's unix file attributes, along with the fixed metadata ids
 * and the OS code.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.io.Serializer;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Stat;
import com.renrilin.utils.Os;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.*;

class LinuxMetadataV2Test {

    @Test
    void capturesOwnerModeAndCtimeAndSerializes(@TempDir File dir) throws Exception {
        File file = new File(dir, "a.txt");
        Files.writeString(file.toPath(), "x");
        PlatformFactory.getPlatform().chmod(file.getPath(), 0640);
        Stat stat = PlatformFactory.getPlatform().lstat(file.getPath());

        LinuxMetadataV2 md = new LinuxMetadataV2();
        md.setUid(stat.getUid());
        md.setGid(stat.getGid());
        md.setMode(stat.getMode());
        md.setCTime(stat.getCtime().getTime());

        LinuxMetadataV2 copy = (LinuxMetadataV2) Serializer.unserialize(Serializer.serialize(md));
        assertEquals(((Number) Files.getAttribute(file.toPath(), "unix:uid")).longValue(), copy.getUid());
        assertEquals(((Number) Files.getAttribute(file.toPath(), "unix:gid")).longValue(), copy.getGid());
        // Octal 0100000 is the POSIX regular-file type bit, added to the 0640 set by chmod above.
        assertEquals(0100640, copy.getMode());
        // ctime is compared in milliseconds, the unit setCTime received from getTime().
        assertEquals(((FileTime) Files.getAttribute(file.toPath(), "unix:ctime")).toMillis(), copy.getCTime());
        assertFalse(copy.isSymlink());
        // These are the fixed identifiers of the two metadata versions.
        assertEquals(12179, copy.getMetadataId());
        assertEquals(-4242, new LinuxMetadataV1().getMetadataId());
        assertEquals(Os.Linux, copy.getOsCode());
    }
}
