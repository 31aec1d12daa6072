/*
 * Pairs a volume name with its mount directory. Ordering, equality and hashing each use both
 * fields.
 */
package com.renrilin.os;

import java.io.File;
import java.util.Objects;

/**
 * A mounted volume: its name and the directory where it is mounted. Volumes sort by that directory.
 */
public class Volume implements Comparable<Volume> {

	private final String name;
	private final File rootDir;

	public Volume(String name, File rootDir) {
		this.name = name;
		this.rootDir = rootDir;
	}

	public String getName() {
		return name;
	}

	public File getRootDir() {
		return rootDir;
	}

	@Override
	public int compareTo(Volume other) {
		// The directory decides first: File.compareTo compares the abstract paths, so /Volumes/A
		// sorts before /Volumes/B whatever the names.
		int c = rootDir.compareTo(other.rootDir);
		if (c == 0) {
			// Ties on the directory fall back to the name. String.valueOf lets a null name compare
			// without throwing.
			c = String.valueOf(name).compareTo(String.valueOf(other.name));
		}
		return c;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Volume)) {
			return false;
		}
		Volume other = (Volume) o;
		// rootDir is dereferenced directly here and in compareTo, so it must be non-null; the name
		// may be null.
		return rootDir.equals(other.rootDir) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, rootDir);
	}

	@Override
	public String toString() {
		return "Volume[name = " + name + ", rootDir = " + rootDir + "]";
	}
}
