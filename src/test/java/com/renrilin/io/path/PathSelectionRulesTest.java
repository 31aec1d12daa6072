/*
 * Saves a sample config holding a path set and OS-grouped exclude patterns, reads it back in
 * non-strict mode and checks that both values round-trip. It then builds PathSelectionRules from
 * the loaded values. It checks the selected, not-selected and excluded codes while the active OS
 * of the exclude list is switched between Windows and Macintosh. The second test loads a config as
 * published to a Windows device and checks how the path set and OS patterns are carried over.
 */
package com.renrilin.io.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.config.AConfigTest.SampleConfig;
import com.renrilin.config.ConfigProperties;
import com.renrilin.io.path.PathSelectionRules.SelectedCode;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.PatternList;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathSelectionRulesTest {

    private static SelectedCode code(PathSelectionRules rules, String path) {
        // A trailing slash marks the path as a directory, so "/home/u/" is a directory and
        // "/home/u/doc.txt" is a file.
        return rules.getSelectedCode(new Path(path, path.endsWith("/")));
    }

    @Test
    void pathSetAndExcludesRoundTripAndSelect(@TempDir java.nio.file.Path dir) throws Exception {
        File file = dir.resolve("sample.xml").toFile();
        SampleConfig saved = new SampleConfig(file);
        saved.pathSet.addPath(new Path("/home/u/", true));
        // Removing a subtree inside a selected directory makes it not selected:
        // "/home/u/tmp/x.txt" is NOT_SELECTED even though it lies under "/home/u/".
        saved.pathSet.removePath(new Path("/home/u/tmp/", true));
        saved.excludes.addPattern(".*\\.tmp");
        saved.excludes.getValue().addPattern(".*/Thumbs\\.db", Os.Windows);
        saved.excludes.getValue().addPattern(".*/\\.DS_Store", Os.Macintosh);
        saved.save();

        // the os groups of a pattern list are read in non-strict mode
        SampleConfig loaded = new SampleConfig(file);
        loaded.fromXml(new ConfigProperties.Builder(ConfigProperties.NON_STRICT_XML).buildDefault());
        assertEquals(saved.pathSet.getValue(), loaded.pathSet.getValue());
        OsPatternList excludes = loaded.excludes.getValue();
        assertEquals(saved.excludes.getValue(), excludes);

        // With the Windows group active, the Thumbs.db pattern applies and the Macintosh .DS_Store
        // pattern does not, so "/home/u/.DS_Store" stays SELECTED.
        excludes.setMyOsPatternList(Os.Windows);
        PathSelectionRules rules = new PathSelectionRules(loaded.pathSet.getValue(), excludes, new PatternList(), new PatternList());
        assertEquals(SelectedCode.SELECTED, code(rules, "/home/u/doc.txt"));
        assertEquals(SelectedCode.SELECTED, code(rules, "/home/u/.DS_Store"));
        assertEquals(SelectedCode.NOT_SELECTED, code(rules, "/home/u/tmp/x.txt"));
        assertEquals(SelectedCode.NOT_SELECTED, code(rules, "/etc/passwd"));
        assertEquals(SelectedCode.EXCLUDED, code(rules, "/home/u/a.tmp"));
        assertEquals(SelectedCode.EXCLUDED, code(rules, "/home/u/Thumbs.db"));
        // The parent "/home/" of the selected "/home/u/" counts here, although it is not itself
        // selected.
        assertTrue(rules.isSelectedOrParent(new Path("/home/", true)));

        // The rules are not rebuilt, yet their answers change, so they read the same exclude list
        // that is switched here.
        excludes.setMyOsPatternList(Os.Macintosh);
        assertEquals(SelectedCode.SELECTED, code(rules, "/home/u/Thumbs.db"));
        assertEquals(SelectedCode.EXCLUDED, code(rules, "/home/u/.DS_Store"));
        // A clone must give the same checksum as the rules it was copied from.
        assertEquals(rules.getChecksum(), ((PathSelectionRules) rules.clone()).getChecksum());
    }

    @Test
    void publishingToADeviceUsesItsOs() throws Exception {
        SampleConfig org = new SampleConfig(null);
        org.pathSet.addPath(new Path("C:/Users/", true));
        // The setters chain, so both flags are set on the same property.
        org.pathSet.setPublish(true).setLocked(true);
        org.excludes.getValue().addPattern(".*/Thumbs\\.db", Os.Windows);
        org.excludes.getValue().addPattern(".*/\\.DS_Store", Os.Macintosh);
        org.excludes.setPublish(true);

        SampleConfig device = new SampleConfig(null);
        // The config's XML is read as it would be on a device whose OS is Windows.
        device.fromXml(org.toXmlString(), new ConfigProperties.Builder(ConfigProperties.NON_STRICT_XML).buildPublishToDevice(Os.Windows, false));
        // The loaded path set takes its OS from the device, and a file under "C:/Users/" is
        // selected.
        assertEquals(Os.Windows, device.pathSet.getValue().getOs());
        assertTrue(device.pathSet.getValue().isSelected(new Path("C:/Users/me/a.txt", false)));
        // the device's own os patterns become plain patterns, the others stay with their os
        assertEquals(java.util.List.of(".*/Thumbs\\.db"), device.excludes.getValue().getPatternStrings());
        assertTrue(device.excludes.getValue().contains(".*/\\.DS_Store", Os.Macintosh));
    }
}
