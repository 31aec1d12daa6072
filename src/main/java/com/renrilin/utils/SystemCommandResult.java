package com.renrilin.utils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds the outcome of a command. cmdArgs must be non-null, while either output may be null.
 */
public class SystemCommandResult {
	
	private final String[] cmdArgs;
	private final int exitCode;
	private final String stdOut;
	private final String stdErr;

	protected SystemCommandResult(String[] cmdArgs, int exitCode, String stdOut, String stdErr) {
		this.cmdArgs = Objects.requireNonNull(cmdArgs);
		this.exitCode = exitCode;
		this.stdOut = stdOut;
		this.stdErr = stdErr;
	}

	/**
	 * A convenience for producing a failed result (exit code 1, no output) when the command
	 * is unable to be run. 
	 */
	protected SystemCommandResult(String[] cmdArgs) {
		this(cmdArgs, 1, null, null);
	}

	public String[] getCmdArgs() {
		// Returns a copy so callers cannot change the stored arguments.
		return Arrays.copyOf(cmdArgs, cmdArgs.length);
	}
	public boolean isSuccess() {
		return exitCode == 0;
	}
	public int getExitCode() {
		return exitCode;
	}
	/**
	 * @return the content that the command wrote to standard out, or the empty string; never null.
	 */
	public String getStdOut() {
		return (stdOut != null ? stdOut : "");
	}
	/**
	 * @return the content that the command wrote to standard error, or the empty string; never null.
	 */
	public String getStdErr() {
		return (stdErr != null ? stdErr : "");
	}
	@Override
	public String toString() {
		// Unlike the getters, prints null for missing output.
		return "SystemCommandResult [exitCode=" + exitCode + ", stdOut=" + stdOut + ", stdErr=" + stdErr + ", cmdArgs="
				+ Arrays.asList(cmdArgs) + "]";
	}

	
}
