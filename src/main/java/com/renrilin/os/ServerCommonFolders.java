/*
 * Builds each OS's folder paths for an application's library, shared data, logs and caches, from
 * system properties, Windows known folders (ShellFolder) and fixed locations. getUserHome and
 * getLibrary, and getCommonData when no folder is configured, pass their result through
 * FileUtility.fixSeparators. getLogFolder and getCacheFolder build on getCommonData on Windows or
 * in a dev environment, and use /Library paths on Mac. On Linux outside a dev environment they
 * return the caller's default unchanged.
 */
package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.nio.file.Path;

public abstract class ServerCommonFolders {

    public static String getUserHome() {
        String path = SystemProperties.getUserHome();
        path = FileUtility.fixSeparators(path);
        return path;
    }

    public static String getLibrary(final String appName) {
        String path;
        String userHome = SystemProperties.getUserHome();
        String userName = SystemProperties.getUserName();
        boolean root = LangUtils.equals(userName, "root");

        if (SystemProperties.isOs(Os.Windows)) {
            // On Windows the "root" name test is replaced: a user name ending in "$" counts as
            // root and gets the shared ProgramData folder.
            root = userName.endsWith("$");

            if (root) {
                path = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + appName;
            } else {
                path = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + appName;
            }

        } else if (SystemProperties.isOs(Os.Macintosh)) {
            // /Library, not /Users/user/Library
            if (root) {
                path = "/Library/Application Support/" + appName;
            } else {
                path = userHome + "/Library/Application Support/" + appName;
            }
        } else {//else means linux
            // Linux root gets /var/lib/<appName>, while other users get a hidden lower-cased
            // folder in their home.
            if (root) {
                path = "/var/lib/" + appName;
            } else {
                // hidden folder in the user's home, named after the lower-cased app name
                path = userHome + "/." + appName.toLowerCase();
            }
        }

        path = FileUtility.fixSeparators(path);
        return path;

    }

    public static String getCommonData(final String appName) {
        String path;

        // A configured common data folder takes precedence and is returned as is, without
        // separator fixing.
        Path propPath = ClientCommonFolders.ClientCommonFoldersConfig.COMMON_DATA_FOLDER.getValue();
        if (propPath != null) {
            return propPath.toString();
        }

        if (SystemProperties.isOs(Os.Windows)) {
            path = ShellFolder.PROGRAMDATA.getAbsolutePath() + "/" + appName;
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            path = "/Library/Application Support/" + appName;
        } else {//else means linux
            path = "/repository";
        }

        path = FileUtility.fixSeparators(path);
        return path;

    }

    public static String getLogFolder(final String appName, final String defaultPath) {
        String path = defaultPath;
        // On Windows, app "X" gives getCommonData("X") + "/log", so the log folder sits under the
        // shared data folder.
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isDevEnv()) {
            path = getCommonData(appName) + "/log";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            //Library instead of Applications for Logs
            path = "/Library/Logs/" + appName;
        }
        return path;
    }

    public static String getCacheFolder(final String appName, final String defaultPath) {
        String path = defaultPath;
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isDevEnv()) {
            path = getCommonData(appName) + "/cache";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            //Library instead of Applications for Caches
            path = "/Library/Caches/" + appName;
        }
        return path;
    }

}
