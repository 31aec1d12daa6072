/*
 * Tests path handling: normalising and comparing Path objects, selecting and excluding subtrees in
 * a PathSet, and building a SecurePathSet whose queries take secured paths. It also checks file
 * ids formed from plan id and path, ":user" variables replaced by existing folders, and
 * undetermined paths resolved against the disk. The last two tests use a temporary folder, and
 * their plan uid is set on the whole set before the paths are rewritten. The assertions show that
 * the plan uid and the PathV3 type survive the rewrite.
 */
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PathSetTest {

    @Test
    void pathsNormaliseAndCompare() {
        // Backslashes become forward slashes. A directory's compare path ends in a slash, its safe
        // path does not, and its parent path keeps the trailing slash.
        Path docs = new Path("C:\\Users\\u\\Docs", true);
        assertEquals("C:/Users/u/Docs/", docs.getComparePath());
        assertEquals("C:/Users/u/Docs", docs.getSafePath());
        assertEquals("C:/Users/u/", docs.getParentPath());
        // Containment ignores case: the lowercase path is still inside the mixed-case folder.
        assertTrue(docs.contains(new Path("c:/users/u/docs/a.txt", false)));
        // A file does not contain a sibling whose name only extends its own. It does contain the
        // same name followed by ":stream".
        assertFalse(new Path("/a/b.txt", false).contains(new Path("/a/b.txt.bak", false)));
        assertTrue(new Path("/a/b.txt", false).contains(new Path("/a/b.txt:stream", false)));
        // Each getParent call steps up one directory, so /a/b/c/ becomes /a/.
        assertEquals("/a/", new PathV3(new Path("/a/b/c", true)).getParent().getParent().getComparePath());
        assertTrue(new Path("/a/", true).compareTo(new Path("/b/", true)) < 0);
    }

    @Test
    void pathSetSelectsAndSecures() {
        PathSet set = new PathSet();
        assertTrue(set.addPath(new Path("/home/u/", true)));
        // Removing a subfolder under a selected folder records an exclusion and returns true, and
        // adding a child of a selected folder returns false.
        assertTrue(set.removePath(new Path("/home/u/tmp/", true)));
        assertFalse(set.addPath(new Path("/home/u/docs/", true)), "already selected by its parent");

        assertTrue(set.isSelected(new Path("/home/u/docs/a.txt", false)));
        assertFalse(set.isSelected(new Path("/home/u/tmp/x.txt", false)));
        assertFalse(set.isSelected(new Path("/etc/passwd", false)));
        assertTrue(set.isParentOfSelectedItem("/home/", true));
        // The top-level paths hold only /home/u/; the exclusion below it is not listed.
        assertEquals(List.of("/home/u/"), set.getTopLevelSelectedPaths().stream().map(Path::getComparePath).toList());

        // The secure set is built from the plain set, and each query path must first be passed
        // through secure.
        SecurePathSet secure = SecurePathSetBuilder.buildSecurePathSet(set);
        assertTrue(secure.isSelected(SecurePathSetBuilder.secure(new Path("/home/u/docs/a.txt", false)), false));
        assertFalse(secure.isSelected(SecurePathSetBuilder.secure(new Path("/home/u/tmp/x.txt", false)), false));
        assertTrue(secure.isSelectedOrParent(SecurePathSetBuilder.secure(new Path("/home/", true)), true));
        assertFalse(secure.isSelectedOrParent(SecurePathSetBuilder.secure(new Path("/etc/", true)), true));
    }

    @Test
    void fileIdsArePerPlanChecksumsOfThePath() {
        PlanUid plan = new PlanUid("7");
        // A plan's file id equals the id of the plan uid, a colon and the path, so "7" with
        // "/a/b.txt" gives the id of "7:/a/b.txt".
        assertEquals(FileId.getFileId("7:/a/b.txt"), FileId.getFileId(plan, "/a/b.txt"));
        assertNotEquals(FileId.getFileId(plan, "/a/b.txt"), FileId.getFileId(new PlanUid("8"), "/a/b.txt"));
        assertEquals(FileId.getFileId(plan, "/a"), FileId.getParentFileId(plan, "/a/b.txt"));
        // The parent of the root "/" is the plan root.
        assertTrue(FileId.isPlanRoot(FileId.getParentFileId(plan, "/"), plan));
    }

    @Test
    void variablesAreReplacedByExistingPaths(@TempDir File home) {
        assertTrue(new File(home, "docs").mkdir());
        PathSet set = new PathSet();
        set.addPath(new Path(":user/docs", true));
        set.addPath(new Path(":user/missing", true));
        set.setPlanUidInPaths(new PlanUid("7"));
        assertTrue(PathSetVariables.isPathSetVariable(new Path(":user/docs", true)));

        // replaceVariables swaps ":user" for the given home folder. It keeps "docs", which exists,
        // drops "missing", and returns true.
        assertTrue(PathSetVariables.replaceVariables(set, home.getPath()));
        assertEquals(List.of(new File(home, "docs").getPath() + "/"),
            set.getAllPaths().stream().map(Path::getComparePath).toList());
        assertEquals(new PlanUid("7"), set.getAllPaths().iterator().next().getPlanUid());
    }

    @Test
    void undeterminedPathResolvesToADirectoryOfTheSamePlan(@TempDir File dir) {
        PathSet set = new PathSet();
        // The path is added as undetermined and not as a directory; resolving finds a directory on
        // disk and gives it a trailing slash.
        set.addPath(new PathV3(dir.getPath(), false).setUndetermined(true));
        set.setPlanUidInPaths(new PlanUid("7"));

        assertTrue(set.resolveUndeterminedPaths());
        Path resolved = set.getAllPaths().iterator().next();
        assertEquals(dir.getPath() + "/", resolved.getComparePath());
        assertInstanceOf(PathV3.class, resolved);
        assertEquals(new PlanUid("7"), resolved.getPlanUid());
    }
}
