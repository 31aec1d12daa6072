/*
 * Checks that adding a comment entry to a file's AppleDouble companion keeps the resource fork
 * stored there earlier, and that the fork bytes stay at the end.
 */
package com.renrilin.os.mac.appledouble;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppleDoubleTest {

	@Test
	void addingAnEntryKeepsTheResourceFork(@TempDir File dir) throws Exception {
		File dataFile = new File(dir, "photo.jpg");
		byte[] fork = "resource fork bytes".getBytes(StandardCharsets.UTF_8);
		File forkFile = new File(dir, "fork.bin");
		Files.write(forkFile.toPath(), fork);
		// The fork is stored first, and the comment entry added next must not drop it.
		AppleDouble.addResouceData(dataFile, forkFile);

		byte[] comment = "a comment".getBytes(StandardCharsets.UTF_8);
		File dotFile = AppleDouble.addEntry(dataFile, AppleDouble.EntryId.COMMENT, comment);
		assertEquals(new File(dir, "._photo.jpg"), dotFile);
		byte[] written = Files.readAllBytes(dotFile.toPath());
		// a 26 byte header and two 12 byte entry headers, then the comment and the resource fork
		assertEquals(26 + 2 * 12 + comment.length + fork.length, written.length);
		assertArrayEquals(fork, Arrays.copyOfRange(written, written.length - fork.length, written.length));
	}
}
