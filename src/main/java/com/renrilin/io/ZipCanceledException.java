package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when a zip is canceled while it is being written.
 */
public class ZipCanceledException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Catch it before IOException to tell a canceled zip from a failed one.
	 */
	public ZipCanceledException() {
		super("Zip canceled");
	}
}
