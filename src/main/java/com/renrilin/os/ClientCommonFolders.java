/*
 * Builds per-platform folder paths for an application's library, common data, logs, config, cache
 * and metadata from a base folder name. The choice depends on SystemProperties: the OS, whether
 * this is a root install and whether this is a dev environment. getCommonData is the hub: it
 * prefers the configured COMMON_DATA_FOLDER and otherwise picks an OS default. Config and metadata
 * hang off it, while logs and cache use it or getLibrary depending on platform. getLibrary and
 * getCommonData normalize separators with FileUtility.fixSeparators, and the other methods append
 * forward-slash suffixes.
 */
package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.base.Preconditions;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public class ClientCommonFolders {

	@PropertyContainer
	public static class ClientCommonFoldersConfig {

		/**
		 * Unset by default, so getCommonData uses OS defaults unless this is configured, and
		 * changing it needs a restart.
		 */
		@Property(name = "c42.app.commonDataFolder", defaultToNull = true, requiresRestart = true)
		@PropertyDescription(value = "The application common data folder to use.")
		public static PathProperty COMMON_DATA_FOLDER = PathProperty.create();

	}

	public static String getUserHome(){
		String home = SystemProperties.getUserHome();
		home = FileUtility.fixSeparators(home);
		return home;
	}

	/**
	 * HOME_LIBRARY_BASE is a dot prefix that makes a hidden folder in the home directory, while
	 * COMMON_DATA is the relative path "." used for root installs.
	 */
	public static interface Linux {
		static final String LIBRARY_BASE = "/var/lib/";
		static final String HOME_LIBRARY_BASE = ".";
		static final String COMMON_DATA = HOME_LIBRARY_BASE;
		static final String DESKTOP_LAUNCHER = "crashplan.desktop";
		static final String DESKTOP = "/Desktop";

	}

	public static interface OSX {
		static final String USERS = "/Users";
		static final String LIBRARY = "/Library";
		static final String APPLICATION_SUPPORT = "/Library/Application Support";
		static final String LOGS = "/Library/Logs";
		static final String APPLICATIONS = "/Applications";
		static final String CACHE = "/Library/Caches";
		static final String USER_LAUNCH = "/LaunchAgents";
		static final String ROOT_LAUNCH = "/LaunchDaemons";
		static final String MENUBAR_LOCATION = "/Applications/CrashPlan.app/Contents/Helpers/CrashPlan menu bar.app";
		static final String INFO_PLIST_LOCATION = "/Applications/CrashPlan.app/Contents/Info.plist";
		static final String ENGINE_PLIST_NAME = "com.crashplan.engine.plist";

		/**
		 * A root install uses the package under /Applications; otherwise it is looked up under the
		 * user's home Applications folder.
		 */
		static String getCrashplanAppPackage() {
			return SystemProperties.isRootInstall() ? APPLICATIONS + "/CrashPlan.app" : SystemProperties.getUserHome() + APPLICATIONS
					+ "/CrashPlan.app";
		}
	}
	
	/**
	 * In a dev environment only the configured folder is consulted, with no OS fallback. Windows
	 * picks ProgramData or LocalAppData by install type. Linux lowercases the base name, e.g. home
	 * "/home/u" and basePath "MyApp" give "/home/u/.myapp" for a user and "/var/lib/myapp" for
	 * root.
	 */
	public String getLibrary(String basePath) {
		String home = SystemProperties.getUserHome();
		boolean root = SystemProperties.isRootInstall();
		String common = null;

		if (SystemProperties.isDevEnv()) {
			PathProperty ppCommonDataFolder = ClientCommonFoldersConfig.COMMON_DATA_FOLDER;			
			final Path pathCommonDataFolder = ppCommonDataFolder.getValue();
			if (pathCommonDataFolder != null) {
				common = pathCommonDataFolder.toString();
				
			}
		} else if (SystemProperties.isOs(Os.Windows)) {
			if (root) {
				common = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + basePath;
			} else {
				common = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + basePath;
			}
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			if (root) {
				common = ClientCommonFolders.OSX.APPLICATION_SUPPORT + "/" + basePath;
			} else {
				common = home + OSX.APPLICATION_SUPPORT + "/" + basePath;
			}
		} else {
			if (root) {
				common = ClientCommonFolders.Linux.LIBRARY_BASE + basePath.toLowerCase();
			} else {
				common = home + "/" + ClientCommonFolders.Linux.HOME_LIBRARY_BASE + basePath.toLowerCase();
			}
		}
		
		common = FileUtility.fixSeparators(common);
		return common;
	}

	/**
	 * A blank property (null or whitespace) falls back to the OS default. On Linux, root gets the
	 * relative ".", and a user gets home + "/." + basePath without lowercasing, unlike getLibrary.
	 * An OS matching none of the checks leaves common null, and checkState then throws
	 * IllegalStateException.
	 */
	public String getCommonData(String basePath) {
		PathProperty commonDataProp = ClientCommonFoldersConfig.COMMON_DATA_FOLDER;
		Path commonDataPath = commonDataProp.getValue();
		String common = commonDataPath != null ? commonDataPath.toString() : null;
		boolean root = SystemProperties.isRootInstall();
		String home = SystemProperties.getUserHome();

		if (StringUtils.isBlank(common)) {
			if (SystemProperties.isOs(Os.Windows)) {
				if (root) {
					common = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + basePath;
				} else {
					common = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + basePath;
				}
			} else if (SystemProperties.isOs(Os.Macintosh)) {
				if (root) {
					common = OSX.APPLICATION_SUPPORT + "/" + basePath;
				} else {
					common = home + OSX.APPLICATION_SUPPORT + "/" + basePath;
				}
			} else if (SystemProperties.isOs(Os.Linux)) {
				if (root) {
					common = Linux.COMMON_DATA;
				} else {
					common = home + "/" + "." + basePath;
				}
			}
		}

		Preconditions.checkState(common != null, "common data folder cannot be null");
		common = FileUtility.fixSeparators(common);
		return common;
	}

	/**
	 * Windows is checked before the dev flag, so on Windows the dev flag has no effect here.
	 * Windows root uses the common data folder and a Windows user uses the library folder, each
	 * with "/log". Linux outside a dev environment returns defaultDirName unchanged.
	 */
	public String getLogFolder(String basePath, String defaultDirName) {
		String log = defaultDirName;
		boolean root = SystemProperties.isRootInstall();

		if (SystemProperties.isOs(Os.Windows)) {
			if (root) {
				log = getCommonData(basePath) + "/log";
			} else {
				log = getLibrary(basePath) + "/log";
			}
		} else if (SystemProperties.isDevEnv()) {
			log = getCommonData(basePath) + "/log";
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			String home = SystemProperties.getUserHome();
			if (root) {
				log = OSX.LOGS + "/" + basePath;
			} else {
				log = home + OSX.LOGS + "/" + basePath;
			}
		}

		return log;
	}

	public String getConfFolder(String basePath) {
		return getCommonData(basePath) + "/conf";
	}

	/**
	 * The dev flag wins over every OS here. Linux gets the relative name "cache", and an OS
	 * matching none of the checks gets the initial empty string.
	 */
	public String getCacheFolder(String basePath) {
		String cache = "";
		boolean root = SystemProperties.isRootInstall();

		if (SystemProperties.isDevEnv()) {
			cache = getCommonData(basePath) + "/cache";
		} else if (SystemProperties.isOs(Os.Windows)) {
			if (root) {
				cache = getCommonData(basePath) + "/cache";
			} else {
				cache = getLibrary(basePath) + "/cache";
			}
		} else if (SystemProperties.isOs(Os.Macintosh)) {
			String home = SystemProperties.getUserHome();
			if (root) {
				cache = OSX.CACHE + "/" + basePath;
			} else {
				cache = home + OSX.CACHE + "/" + basePath;
			}
		} else if (SystemProperties.isOs(Os.Linux)) {
			cache = "cache";
		}

		return cache;
	}

	public String getMetadataFolder(String basePath) {
		return getCommonData(basePath) + "/" + metadataDirName;
	}

	/**
	 * Example: the metadata folder plus "/v3e" gives "<common data>/metadata/v3e".
	 */
	public String getV3MetadataFolder(String basePath) {
		return getMetadataFolder(basePath) + "/" + v3EngineAppDirName;
	}

	private static final String v3EngineAppDirName = "v3e";
	private static final String metadataDirName = "metadata";
}
