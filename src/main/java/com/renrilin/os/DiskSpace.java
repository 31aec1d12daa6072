/*
 * Takes a one-time snapshot of a volume's total, free and used bytes at construction by asking an
 * IFileSystem, by default the one chosen for the current OS. The getters only read that snapshot,
 * so fresh numbers need a new instance.
 */
package com.renrilin.os;

import com.renrilin.os.linux.LinuxFileSystem;
import com.renrilin.os.mac.MacFileSystem;
import com.renrilin.os.win.WindowsFileSystem;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Optional;

public class DiskSpace {

	public static final long UNKNOWN_VALUE = -1L;

	private final File file;
	private final DiskStats diskStats;

	public DiskSpace(File file) {
		this(file, getFileSystem());
	}

	public DiskSpace(File file, IFileSystem fileSystem) {
		this.file = file;
	
		Optional<DiskStats> results = fileSystem.getDiskStats(file);
		// An empty Optional from the file system becomes DiskStats with total and free both set to
		// UNKNOWN_VALUE.
		this.diskStats = results.orElse(new DiskStats(UNKNOWN_VALUE, UNKNOWN_VALUE));
	}

	/**
	 * Any OS that is neither Windows nor Mac gets the Linux implementation.
	 */
	private static IFileSystem getFileSystem() {
		if (SystemProperties.isOs(Os.Windows)) {
			return new WindowsFileSystem();
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			return new MacFileSystem();
		} else {
			return new LinuxFileSystem();
		}
	}
	
	public long getFreeSpace() {
		return this.diskStats.getFreeBytes();
	}

	public long getTotalSpace() {
		return this.diskStats.getTotalBytes();
	}

	public long getUsedSpace() {
		return this.diskStats.getUsedBytes();
	}

	/**
	 * Both values must be at least 0; otherwise the method returns -1 as a double. The ratio
	 * itself comes from MathUtils.getRatio.
	 */
	public double getCapacityRatio() {
		//If either is unknown, indicate unknown by returning UNKNOWN_VALUE
		if (this.diskStats.getTotalBytes() > UNKNOWN_VALUE && this.diskStats.getFreeBytes() > UNKNOWN_VALUE) {
			return MathUtils.getRatio(this.diskStats.getUsedBytes(), this.diskStats.getTotalBytes());
		}
		return UNKNOWN_VALUE;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("DiskSpace[");
		buffer.append("file = ").append(file);
		buffer.append(", totalSpace = ").append(Formatter.getFileSizeString(diskStats.getTotalBytes()));
		buffer.append(", freeSpace = ").append(Formatter.getFileSizeString(diskStats.getFreeBytes()));
		buffer.append(", usedSpace = ").append(Formatter.getFileSizeString(diskStats.getUsedBytes()));

		double capacity = getCapacityRatio();
		// Capacity is shown only when known, formatted as a percentage with two decimals, e.g.
		// 0.4567 prints as "45.67%".
		if (capacity > UNKNOWN_VALUE) {
			buffer.append(", capacity = ").append(new DecimalFormat("0.00%").format(capacity));
		}
		buffer.append("]");

		return buffer.toString();
	}
}
