package com.renrilin.os;

/**
 * Free and total bytes of a disk; a negative value means unknown.
 */
public class DiskStats {

	private final long freeBytes;
	private final long totalBytes;

	/**
	 * Values are stored as given. A negative value marks an unknown size, and getUsedBytes then
	 * returns -1; otherwise total 100 and free 30 give 70.
	 */
	public DiskStats(long freeBytes, long totalBytes) {
		this.freeBytes = freeBytes;
		this.totalBytes = totalBytes;
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * @return total less free bytes, or -1 when either is unknown
	 */
	public long getUsedBytes() {
		if (freeBytes < 0 || totalBytes < 0) {
			return -1L;
		}
		return totalBytes - freeBytes;
	}

	@Override
	public String toString() {
		return "DiskStats[free = " + freeBytes + ", total = " + totalBytes + "]";
	}
}
