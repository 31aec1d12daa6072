package com.renrilin.utils.properties;

import java.nio.file.Path;

/**
 * A file system path {@link Property}.
 */
public class PathProperty extends AProperty<Path> {

	private PathProperty() {
		super();
	}

	/**
	 * Makes the property held by the calling class's static field annotated with {@link Property}.
	 */
	public static PathProperty create() {
		return new PathProperty();
	}

	@Override
	protected Path parse(String value) {
		// Relative paths stay relative and resolve against the working directory. Invalid text
		// throws InvalidPathException, which getValue wraps.
		return Path.of(value);
	}
}
