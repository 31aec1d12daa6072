package com.renrilin.os.win.metadata;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

/**
 * Utility class for testing if a file is an offline file stub
 * (where the file isn't actually on the local file system and an agent like
 * OneDrive gets the file from the cloud on demand).
 * 
 */
public class WindowsOfflineFileUtility {
	private static final Logger log = LoggerFactory.getLogger(WindowsOfflineFileUtility.class);

	private final Win32JnaUtility jna;
	private final FileUtilityService fileUtilityService;

	private final boolean isUserInstall;

	/**
	 * Maps each stream name to the expected first line. An empty value would mean the stream's
	 * presence alone marks the file offline. Map.of fixes no iteration order, so streams are tried
	 * in no set order.
	 */
	private static Map<String, Optional<String>> OFFLINE_ADS = Map.of(
		"user.drive.pinned", Optional.of("0"),
		"user.drive.gdoc", Optional.of("1")
	);

	/**
	 * New offline file detector using default dependency implementations.
	 */
	public WindowsOfflineFileUtility() {
		this(
			new Win32JnaUtility(),
			new FileUtilityService(),
			!SystemProperties.isRootInstall()
		);
	}

	WindowsOfflineFileUtility(Win32JnaUtility jna, FileUtilityService fileUtilityService, boolean isUserInstall) {
		this.jna = jna;
		this.fileUtilityService = fileUtilityService;
		this.isUserInstall = isUserInstall;
	}

	public boolean isOfflineFile(File file, boolean isDir) {
		// Directories and non-Windows systems always give false before any native call.
		if (isDir || !SystemProperties.isOs(Os.Windows)) {
			// not detecting offline dir stubs; only files
			log.trace("Offline file stub not detected for path={} isDir={}", file, isDir);
			return false;
		}

		// The attribute check is a single native call. The streams are read only when it finds
		// nothing.
		boolean detectedOfflineFileAttributes = isOfflineViaFileAttributes(file);
		if (detectedOfflineFileAttributes) {
			// no need to check ADS for this file
			return true;
		}

		if (isUserInstall) {
			// ADS check only for user installs (not as root)
			return isOfflineViaADS(file);
		}

		log.trace("Offline file stub not detected for path={} isDir={}", file, isDir);
		return false;
	}

	boolean isOfflineViaFileAttributes(File file) {
		// The prefixed form is what the native call gets and what is logged.
		String filePath = jna.getPrefixedFilePath(file);

		int fileAttributes = jna.GetFileAttributes(filePath);

		// -1 means the attributes could not be read
		if (fileAttributes == -1) {

			if (log.isTraceEnabled()) {
				String detailFormat = (
					"File returned invalid file attributes. detectedAsOffline=false "
					+ "(fileAttributes={}) for path={}"
				);
				log.trace(
					detailFormat,
					String.format("0x%08X", fileAttributes),
					filePath
				);
			}
			return false;
		}

		// Either attribute alone marks the file offline.
		boolean detectedOfflineFileAttributes = (
			((fileAttributes & Win32JnaUtility.FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS) != 0)
			|| ((fileAttributes & Win32JnaUtility.FILE_ATTRIBUTE_OFFLINE) != 0)
		);

		if (log.isTraceEnabled()) {
			String detailFormat = (
				"Evaluating offline file status detectedOfflineFileAttributes={} (fileAttributes={}) for path={}"
			);
			log.trace(
				detailFormat,
				detectedOfflineFileAttributes,
				String.format("0x%08X", fileAttributes),
				filePath
			);
		}

		if (detectedOfflineFileAttributes && log.isDebugEnabled()) {
			String detailFormat = "Detected offline file (fileAttributes={}), path={}";
			log.debug(
				detailFormat,
				String.format("0x%08X", fileAttributes),
				filePath
			);
		}
		return detectedOfflineFileAttributes;
	}

	boolean isOfflineViaADS(File file) {
		// try to read generic ADS indicators for cloud files
		for (Map.Entry<String, Optional<String>> entry : OFFLINE_ADS.entrySet()) {
			String adsName = entry.getKey();
			Optional<String> adsExpectedValue = entry.getValue();

			// "file:name" is the NTFS syntax for a named stream of the file.
			File adsFilePath = new File(file.getPath() + ":" + adsName);

			if (!fileUtilityService.fileExists(adsFilePath)) {
				log.trace("Failed to detect ADS for path={}", adsFilePath);
				continue;
			}

			if (adsExpectedValue.isEmpty()) {
				log.debug("Detect ADS for path={}", adsFilePath);
				return true;
			}

			String expectedValue = adsExpectedValue.get();

			// The size is checked before any read, so a stream of the wrong size is never opened.
			// "0" needs a stream of exactly one byte.
			if (fileUtilityService.length(adsFilePath) != expectedValue.length()) {
				log.info(
					"Unexpected ADS length={}, expected string value={} for path={}",
					adsFilePath.length(),
					expectedValue,
					adsFilePath
				);
				continue;
			}

			// only read the first line (len as expectedValue above)
			try {
				// With the size already checked, "0" followed by a line break cannot pass, as it
				// is two bytes.
				String firstLine = readFirstLine(adsFilePath);
				if (!expectedValue.equals(firstLine)) {
					log.trace(
						"Unable to detect ADS with expected value={} (actual value={}) for path={}",
						expectedValue,
						firstLine,
						adsFilePath
					);
				} else {
					log.debug("Detect ADS with expected value={} for path={}", expectedValue, adsFilePath);
					return true;
				}
			} catch (IOException e) {
				// A read failure ends the whole check with false; the remaining streams are not
				// tried.
				log.infoWithDebugStack("Unable to read first line of ADS for path={}", e, adsFilePath);
				return false;
			}
		}

		log.trace("Detected offlineFile=false for path={}", file);
		return false;
	}

	/**
	 * Read the first line of the file.
	 * 
	 * @param file The file to read the first line from.
	 * @return The first line of the file.
	 * @throws IOException if the file can't be read
	 */
	String readFirstLine(File file) throws IOException {
		// FileReader decodes with the platform default charset, and readLine gives null for an
		// empty stream.
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			return bufferedReader.readLine();
		}
	}
}
