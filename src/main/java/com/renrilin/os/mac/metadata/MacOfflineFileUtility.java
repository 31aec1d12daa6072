package com.renrilin.os.mac.metadata;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Utility class for testing if a file is an offline file stub on macOS (a "dataless" file of iCloud Drive or a
 * File Provider such as OneDrive, whose content is fetched from the cloud on demand). Such files carry the
 * SF_DATALESS flag in st_flags. Twin of {@link com.renrilin.os.win.metadata.WindowsOfflineFileUtility}.
 */
public class MacOfflineFileUtility {
	private static final Logger log = LoggerFactory.getLogger(MacOfflineFileUtility.class);

	/**
	 * SF_DATALESS of sys/stat.h: the file is a dataless object
	 */
	static final int SF_DATALESS = 0x40000000;

	private final DarwinPlatform platform;

	public MacOfflineFileUtility() {
		// On any OS but macOS the platform is null, so isOfflineFile always answers false there
		// without a native call.
		this(SystemProperties.isOs(Os.Macintosh) ? PlatformFactory.getDarwinPlatform() : null);
	}

	MacOfflineFileUtility(DarwinPlatform platform) {
		this.platform = platform;
	}

	public boolean isOfflineFile(String path) {
		if (platform == null) {
			return false;
		}

		// lstat, not stat: a symbolic link is judged by its own flags, not by those of its target.
		DarwinStat stat = platform.lstat(path);
		// A path that cannot be stat'ed counts as not offline.
		if (stat == null) {
			log.trace("Offline file stub not detected, no stat for path={}", path);
			return false;
		}

		// Other flag bits are ignored, so st_flags 0x40000020 still reads as offline.
		boolean offline = (stat.getStFlags() & SF_DATALESS) != 0;
		if (offline) {
			log.debug("Detected offline file (st_flags={}), path={}", String.format("0x%08X", stat.getStFlags()), path);
		}
		return offline;
	}
}
