package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Utility to find and substitute PathSet variables (prefixed with ':'). {@link PathSetVariables.Variables} lists the
 * valid variables.
 */
public class PathSetVariables {
    private static final Logger log = LoggerFactory.getLogger(PathSetVariables.class);

    public static final String INDICATOR = ":";
    
    private static final String CI = "(?i)";

    public static boolean isPathSetVariable(Path path) {
        boolean variable = path.getComparePath().startsWith(INDICATOR);
        return variable;
    }

    /**
     * Replaces all variables in <tt>pathSet</tt> using <tt>userHome</tt>; useful for translating variables from an archive
     * on client B that were created on client A.
     * 
     * @param pathSet Path set that is updated in place.
     * @param userHome Path of user's home - $HOME; if null or empty, variables that depend on it can not be expanded and
     *            those paths are dropped from the path set.
     * @return If any variables were found; false if there were none.
     */
    public static boolean replaceVariables(PathSet pathSet, String userHome) {
        boolean variableReplaced = false;

        // normalize the given home and get the system's user homes
        if (LangUtils.hasValue(userHome)) {
            userHome = FileUtility.fixSeparators(userHome);
        }
        List<String> userHomes = SystemProperties.getUserHomes();

        // determine replaced paths
        Collection<Path> replacedPaths = new TreeSet<Path>(new PathSet.ReversePathComparator());

        Collection<Path> paths = pathSet.getAllPaths();
        for (Path path : paths) {
            String comparePath = path.getComparePath();
            if (comparePath.startsWith(INDICATOR)) {
                variableReplaced = true;
                pathSet.removeEntry(path);
                List<String> newPaths = replace(comparePath, userHome, userHomes);
                if (newPaths != null && newPaths.size() > 0) {
                    for (String newPath : newPaths) {
                        Path replacedPath = new PathV3(new File(newPath));
                        replacedPath.setSelected(path.isSelected());
                        replacedPath.setUndetermined(path.isUndetermined());
                        replacedPath.setPlanUid(path.getPlanUid());
                        replacedPaths.add(replacedPath);
                    }
                }
            }
        }

        // add replaced paths - have to reverse order, because adds to original pathSet
        List<Path> reversed = new ArrayList<Path>(replacedPaths);
        Collections.reverse(reversed);
        for (Path replacedPath : reversed) {
            pathSet.addPath(replacedPath);
        }
        if (pathSet.isEmpty()) {
            pathSet.setCleared(true);
        }

        return variableReplaced;
    }

    /**
     * Replaces path variables with actual values; returns null if no replacement was made. If no existing path results
     * from a single-valued variable, that is also considered no replacement being made.
     * 
     * @param path Path to apply variable substitution to.
     * @param userHome Current user home to use.
     * @param userHomes All user homes avail.
     * @return The replaced paths that exist; or null if no replacement was made.
     */
    private static List<String> replace(String path, String userHome, List<String> userHomes) {
        List<String> newPaths = null;

        if ((newPaths = replace(path, Variables.MAIN, getMainDir())) != null) {
            // the main dir ends with '/', so a following separator in the path doubles it
            // (e.g. //tmp on *nix or c://tmp on windows); collapse those.
            List<String> newPathsFixed = new ArrayList<String>(newPaths.size());
            for (String newPath:newPaths) {
                newPath = newPath.replaceAll("//", "/");
                newPathsFixed.add(newPath);
            }
            newPaths = newPathsFixed;
        } else if ((newPaths = replaceWithAll(path, Variables.APPLICATIONS, getApplicationsDirs())) != null) {
        } else if ((newPaths = replace(path, Variables.USER, userHome)) != null) {
        } else if ((newPaths = replace(path, Variables.DESKTOP, getDesktopDir(userHome))) != null) {
        } else if ((newPaths = replace(path, Variables.DOCUMENTS, getDocumentsDir(userHome))) != null) {
        } else if ((newPaths = replace(path, Variables.MUSIC, getMusicDir(userHome))) != null) {
        } else if ((newPaths = replace(path, Variables.PICTURES, getPicturesDir(userHome))) != null) {
        } else if ((newPaths = replace(path, Variables.MOVIES, getMoviesDir(userHome))) != null) {
        } else if ((newPaths = replace(path, Variables.ALL_USERS, getAllUsersDir())) != null) {
        } else if ((newPaths = replaceWithAll(path, Variables.ALL_DESKTOPS, getDesktopDirs(userHomes))) != null) {
        } else if ((newPaths = replaceWithAll(path, Variables.ALL_DOCUMENTS, getDocumentsDirs(userHomes))) != null) {
        } else if ((newPaths = replaceWithAll(path, Variables.ALL_MUSIC, getMusicDirs(userHomes))) != null) {
        } else if ((newPaths = replaceWithAll(path, Variables.ALL_PICTURES, getPicturesDirs(userHomes))) != null) {
        } else if ((newPaths = replaceWithAll(path, Variables.ALL_MOVIES, getMoviesDirs(userHomes))) != null) {
        }

        return newPaths;
    }

    /**
     * 
     * @param variable A variable value in ':[a-z]' format (lower-case is <b>required</b>)
     */
    private static List<String> replace(String path, String variable, String replacement) {
        if (path.toLowerCase().contains(variable)) {
            if (replacement != null) {
                String result = safeReplaceAll(CI + variable, path, replacement);
                if (exists(result)) {
                    log.trace("Found PathSet variable for path="+path+", result="+result);
                    return Arrays.asList(new String[] { result });
                } else {
                    log.warn("Found PathSet variable but path does not exists for " + result);
                }
            } else {
                log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
            }
        }
        return null;
    }

    /**
     * Replaces 'variable' with all values listed in 'replacements'; if any of the resulting paths does not exist it will
     * not be included in them results.
     * 
     * @param variable A variable value in ':[a-z]' format (lower-case is <b>required</b>)
     * @return All possible replacements; possibly an empty list (if none of the 'replacements' results in valid path)
     */
    private static List<String> replaceWithAll(String path, String variable, List<String> replacements) {
        if (path.toLowerCase().contains(variable)) {
            if (replacements != null && replacements.size() > 0) {
                List<String> results = new ArrayList<String>();
                for (String replacement : replacements) {
                    String result = safeReplaceAll(CI + variable, path, replacement);
                    if (exists(result)) {
                        log.trace("Found PathSet variable for path="+path+", result="+result);
                        results.add(result);
                    } else {
                        log.trace("Found PathSet variable but path does not exists for " + result);
                    }
                }
                return results;
            } else {
                log.trace("PathSet variable found but no replacement - variable=" + variable + ", path=" + path);
            } 
        }
        return null;
    }

    private static String safeReplaceAll(String regex, String inputString, String replacementString) {
        return inputString.replaceAll(regex, Matcher.quoteReplacement(replacementString));
    }

    private static boolean exists(String s) {
        return LangUtils.hasValue(s) ? new File(s).exists() : false;
    }

    public interface Variables {
        public static final String MAIN = INDICATOR + "main";
        public static final String OS = INDICATOR + "os";
        public static final String APPLICATIONS = INDICATOR + "applications";
        public static final String USER = INDICATOR + "user";
        public static final String DESKTOP = INDICATOR + "desktop";
        public static final String DOCUMENTS = INDICATOR + "documents";
        public static final String MUSIC = INDICATOR + "music";
        public static final String PICTURES = INDICATOR + "pictures";
        public static final String MOVIES = INDICATOR + "movies";
        public static final String ALL_USERS = INDICATOR + "allusers";
        public static final String ALL_DESKTOPS = INDICATOR + "alldesktops";
        public static final String ALL_DOCUMENTS = INDICATOR + "alldocuments";
        public static final String ALL_MUSIC = INDICATOR + "allmusic";
        public static final String ALL_PICTURES = INDICATOR + "allpictures";
        public static final String ALL_MOVIES = INDICATOR + "allmovies";
    }

    public static String getMainDir() {
        return SystemProperties.isOs(Os.Windows) ? SystemProperties.getWinOSRoot() + "/" : "/";
    }

    /**
     * Returns a list of dirs to check for application dir
     * 
     * @return A list of dirs that could provide an applications dir, or an empty list
     */
    public static List<String> getApplicationsDirs() {
        if (SystemProperties.isOs(Os.Windows)) {
            String programFilesPath = SystemProperties.getWinOSRoot() + "/Program Files";
            return Arrays.asList(programFilesPath, programFilesPath+" (x86)");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return Collections.singletonList("/Applications");
        }
        return Collections.emptyList();
    }

    public static String getAllUsersDir() {
        return SystemProperties.getUserBase();
    }

    public static String getDesktopDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        } else if (SystemProperties.isOs(Os.Windows)) {
            return userHome + "/Desktop";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Desktop";
        }
        return userHome + "/Desktop";
    }

    public static String getDocumentsDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        } else if (SystemProperties.isOs(Os.Windows)) {
            return userHome + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents" : "/Documents");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Documents";
        }
        return userHome + "/Documents";
    }

    public static String getMusicDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        } else if (SystemProperties.isOs(Os.Windows)) {
            return userHome + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents/My Music" : "/Music");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Music";
        }
        return userHome + "/Music";
    }

    public static String getPicturesDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        } else if (SystemProperties.isOs(Os.Windows)) {
            return userHome
                    + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents/My Pictures" : "/Pictures");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Pictures";
        }
        return userHome + "/Pictures";
    }

    public static String getMoviesDir(String userHome) {
        if (!isValidHome(userHome)) {
            return null;
        } else if (SystemProperties.isOs(Os.Windows)) {
            return userHome
                    + (SystemProperties.isOsVersion(OsVersion.WindowsXp) ? "/My Documents/My Videos" : "/Videos");
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return userHome + "/Movies";
        }
        return userHome + "/Videos";
    }

    public static List<String> getDesktopDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }
        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getDesktopDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    public static List<String> getDocumentsDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }
        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getDocumentsDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    public static List<String> getMusicDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }
        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getMusicDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    public static List<String> getPicturesDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }
        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getPicturesDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    public static List<String> getMoviesDirs(List<String> userHomes) {
        if (userHomes == null) {
            return null;
        }
        List<String> results = new ArrayList<String>(userHomes.size());
        for (String userHome : userHomes) {
            String result = getMoviesDir(userHome);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    private static boolean isValidHome(String userHome) {
        return LangUtils.hasValue(userHome);
    }
}
