package com.renrilin.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Access to system properties (falling back to environment variables) and to facts about the running system.
 * <p>
 * The environment is production unless the property "c42.env" is "dev" or "junit".
 */
public class SystemProperties {
	private static final String ENV = "c42.env";
	private static final String ENV_DEV = "dev";
	private static final String ENV_JUNIT = "junit";

	private SystemProperties() {
	}

	/**
	 * Lowercased with Locale.ENGLISH so that the prefix checks do not depend on the default
	 * locale; in Turkish, for example, "I" lowercases to a dotless i. A missing or unrecognised
	 * name gives Other.
	 */
	public static Os getOs() {
		String name = getOsName();
		if (name == null) {
			return Os.Other;
		}
		name = name.toLowerCase(Locale.ENGLISH);
		if (name.startsWith("windows")) {
			return Os.Windows;
		} else if (name.startsWith("mac")) {
			return Os.Macintosh;
		} else if (name.startsWith("linux")) {
			return Os.Linux;
		}
		return Os.Other;
	}

	public static boolean isOs(Os os) {
		return getOs() == os;
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static boolean isOsVersion(OsVersion osVersion) {
		return getOsVersion() == osVersion;
	}

	/**
	 * Only the first two dotted numbers count. A major part alone reads minor as 0. A missing,
	 * empty or non-numeric major or minor part gives Other, as does any pair not listed for the
	 * current Os.
	 */
	private static OsVersion getOsVersion() {
		String[] parts = System.getProperty("os.version", "").split("\\.");
		int major;
		int minor;
		try {
			major = Integer.parseInt(parts[0]);
			minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} catch (NumberFormatException e) {
			return OsVersion.Other;
		}
		switch (getOs()) {
		case Windows:
			if (major == 5 && (minor == 1 || minor == 2)) {
				return OsVersion.WindowsXp;
			} else if (major == 6 && minor == 1) {
				return OsVersion.WindowsNT6_1;
			}
			break;
		case Macintosh:
			if (major == 10 && minor == 4) {
				return OsVersion.MacTiger;
			} else if (major == 10 && minor == 15) {
				return OsVersion.MacCatalina;
			} else if (major == 11 || (major == 10 && minor == 16)) {
				return OsVersion.MacBigSur;
			}
			break;
		default:
			break;
		}
		return OsVersion.Other;
	}

	/**
	 * @return whether the JVM runs on a 64-bit architecture (os.arch, e.g. amd64, x86_64, aarch64)
	 */
	public static boolean isArch64bit() {
		// This is a substring test, so any arch containing "64" counts. A missing os.arch gives
		// false.
		return System.getProperty("os.arch", "").contains("64");
	}

	/**
	 * @return the system property, else the environment variable, of that name; null if neither is set
	 */
	public static String getOptional(String key) {
		String value = System.getProperty(key);
		// A system property always wins over an environment variable of the same name.
		return value != null ? value : System.getenv(key);
	}

	public static String getOptional(String key, String defaultValue) {
		String value = getOptional(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return the value parsed as an int; the default if it is not set or not a number
	 */
	public static int getOptionalInt(String key, int defaultValue) {
		String value = getOptional(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Surrounding whitespace is trimmed, so " 42 " parses as 42.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the value parsed as a long; the default if it is not set or not a number
	 */
	public static long getOptionalLong(String key, long defaultValue) {
		String value = getOptional(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the value parsed as a double; the default if it is not set or not a number
	 */
	public static double getOptionalDouble(String key, double defaultValue) {
		String value = getOptional(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return true if the value is "true" (any case), false for any other value; the default if it is not set
	 */
	public static boolean getOptionalBoolean(String key, boolean defaultValue) {
		String value = getOptional(key);
		// Only "true" in any case is true, so "yes" or "1" read as false rather than falling back
		// to the default.
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	/**
	 * Sets the system property; a null value clears it.
	 */
	public static void setProperty(String key, String value) {
		// System.setProperty rejects a null value with a NullPointerException, so null has to go
		// through clearProperty.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * @return the folder holding the users' homes, with '/' separators
	 */
	public static String getUserBase() {
		switch (getOs()) {
		case Windows:
			// For example "C:/Users", or "C:/Documents and Settings" on XP.
			return getWinOSRoot() + (isOsVersion(OsVersion.WindowsXp) ? "/Documents and Settings" : "/Users");
		case Macintosh:
			return "/Users";
		default:
			return "/home";
		}
	}

	/**
	 * @return the visible folders in {@link #getUserBase()}, sorted, with '/' separators; empty if there are none
	 */
	public static List<String> getUserHomes() {
		String userBase = getUserBase();
		List<String> homes = new ArrayList<String>();
		// listFiles returns null when the folder is missing or unreadable; that case gives an
		// empty list.
		File[] dirs = new File(userBase).listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				if (!dir.isHidden()) {
					homes.add(userBase + "/" + dir.getName());
				}
			}
		}
		Collections.sort(homes);
		return homes;
	}

	/**
	 * @return the Windows system drive, e.g. "C:" (from SystemDrive)
	 */
	public static String getWinOSRoot() {
		// Read through getOptional, so a system property named SystemDrive overrides the
		// environment variable. When neither is set, "C:" is used.
		return getOptional("SystemDrive", "C:");
	}

	/**
	 * @return whether running as the system account: "root", or on Windows a machine account (name ending in '$')
	 */
	public static boolean isRootInstall() {
		String userName = getUserName();
		if (userName == null) {
			return false;
		}
		// A null user name is never treated as root.
		return isOs(Os.Windows) ? userName.endsWith("$") : "root".equals(userName);
	}

	public static boolean isDevEnv() {
		// The comparison ignores case, and an unset value matches neither dev nor junit.
		return ENV_DEV.equalsIgnoreCase(getOptional(ENV));
	}

	public static boolean isJunitEnv() {
		return ENV_JUNIT.equalsIgnoreCase(getOptional(ENV));
	}

	/**
	 * @return true unless "c42.env" names the dev or junit environment
	 */
	public static boolean isPrdEnv() {
		// An unset or unknown value means production, so every time override in Time stays off by
		// default.
		return !isDevEnv() && !isJunitEnv();
	}
}
