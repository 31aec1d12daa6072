package com.renrilin.os;

import java.io.File;

public class DiskSpaceInformationProvider {

	/**
	 * Return disk space used by a file based on its filesystem
	 * 
	 * @param file
	 * @return used space on the filesystem in bytes
	 */
	public long getUsedSpaceInBytes(File file) {
		// Builds a fresh DiskSpace each call, so nothing is cached between calls.
		DiskSpace ds = new DiskSpace(file);
		return ds.getUsedSpace();
	}

}
