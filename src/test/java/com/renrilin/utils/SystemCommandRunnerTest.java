/*
 * Runs real shell commands through SystemCommandRunner, so sh, env, printf, pwd and ls must be on
 * the path. The static run and runForResult give the captured output and exit code directly. An
 * instance is configured through chained calls for environment, directory, stream merging, output
 * sink and async mode, then start returns the exit code.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemCommandRunnerTest {

	@Test
	void runsACommandForItsOutputAndExitCode() {
		// The double-quoted part must stay one argument so that sh -c receives the whole script.
		SystemCommandResult result = SystemCommandRunner.runForResult("sh -c \"echo hello; echo oops >&2; exit 3\"");
		assertEquals(3, result.getExitCode());
		assertFalse(result.isSuccess());
		assertEquals("hello\n", result.getStdOut());
		assertEquals("oops\n", result.getStdErr());
		assertEquals("a b\n", SystemCommandRunner.run("printf \"%s %s\\n\" a b"));
	}

	@Test
	void environmentDirectoryStreamsAndFailures(@TempDir Path dir) throws Exception {
		SystemCommandRunner cleared = new SystemCommandRunner(new String[] { "env" });
		cleared.environment().put("GREETING", "hi");
		StringBuilder out = new StringBuilder();
		assertEquals(0, cleared.stdOut(out).start());
		// Only GREETING appears, so with the array-only constructor the child sees just the
		// variables put into environment().
		assertEquals("GREETING=hi\n", out.toString());
		StringBuilder path = new StringBuilder();
		// With false, the parent's environment is kept, as the PATH comparison shows.
		new SystemCommandRunner(new String[] { "sh", "-c", "echo $PATH" }, false).stdOut(path).start();
		assertEquals(System.getenv("PATH") + "\n", path.toString());

		ByteArrayOutputStream both = new ByteArrayOutputStream();
		int exit = new SystemCommandRunner("sh -c \"pwd; ls nothing-here\"").directory(dir.toFile()).redirectErrorStream(true).stdOut(both).start();
		assertNotEquals(0, exit);
		String text = both.toString();
		// pwd prints the canonical directory first, and with the streams merged, ls's error naming
		// the missing file lands in the same buffer.
		assertTrue(text.startsWith(dir.toFile().getCanonicalPath() + "\n") && text.contains("nothing-here"), text);

		SystemCommandResult missing = SystemCommandRunner.runForResult("no-such-command-" + System.nanoTime());
		// A program that cannot be started gives exit code 1 and empty output rather than an
		// exception.
		assertEquals(1, missing.getExitCode());
		assertEquals("", missing.getStdOut());

		File marker = dir.resolve("marker").toFile();
		// The async start returns 0 before the one-second sleep ends, so the marker does not exist
		// yet; the loop then polls for up to 200 × 50ms = 10s.
		assertEquals(0, new SystemCommandRunner(new String[] { "sh", "-c", "sleep 1; touch marker" }).directory(dir.toFile()).async(true).noAsyncWarn().start());
		assertFalse(marker.exists());
		for (int i = 0; i < 200 && !marker.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(marker.exists());
	}
}
