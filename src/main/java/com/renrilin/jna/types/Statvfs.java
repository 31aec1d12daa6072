/*
 * Immutable holder of filesystem capacity figures named after POSIX statvfs fields. Block counts
 * are in units of frsize, so bavail 1000 with frsize 4096 means 4,096,000 bytes.
 */
package com.renrilin.jna.types;

public class Statvfs {
	private final long frsize;
	private final long blocks;
	private final long bavail;
	private final long bfree;
	private final long namemax;
	private final long favail;
	
	public Statvfs(long frsize, long blocks, long bavail, long bfree, long namemax, long favail) {
		this.frsize = frsize;
		this.blocks = blocks;
		this.bavail = bavail;
		this.bfree = bfree;
		this.namemax = namemax;
		this.favail = favail;
	}

	public long getFrsize() {
		return frsize;
	}

	public long getBlocks() {
		return blocks;
	}

	public long getBavail() {
		return bavail;
	}

	public long getBfree() {
		return bfree;
	}

	public long getNamemax() {
		return namemax;
	}

	public long getFavail() {
		return favail;
	}
}
