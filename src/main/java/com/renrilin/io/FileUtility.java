package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.mac.MacFileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

/*
 * File system wrappers, etc.
 */
@Deprecated
public class FileUtility {

    private static final Logger log = LoggerFactory.getLogger(FileUtility.class);

    public static final char SEP_CHAR = '/';

    public static final char WIN_SEP_CHAR = '\\';

    public static final String SEP = "/";

    public static final char DOT_CHAR = '.';

    public static final String DOT = ".";

    public static final String COLON = ":";

    public static final char COLON_CHAR = ':';

    public static final char LOWER_A_CHAR = 'a';

    public static final String EMPTY = "";

    /**
     * Prefix that marks a volume name in a safe path, as read by getVolumeName and nonAbsolute.
     */
    public static final String DRIVE = "//";

    /** The default volume name for the boot volume on MAC OS X */
    public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";

    /**
     * isBundle matches these against paths ending in the extension plus '/'.
     */
    public static final String[] MAC_BUNDLE_EXTENSIONS = new String[] { ".oo3", ".rtfd", ".app", ".pages", ".service",
            ".pkg", ".mpkg", ".bundle", ".component", ".kext", ".clr", ".slidesaver", ".key", ".graffle", ".bnz",
            ".svxsite" };

    public static final String[] WIN_BUNDLE_EXTENSIONS = new String[] {};

    public static final String WINDOWS_SHORTCUT_EXT = ".lnk";

    /** Max transfer size in bytes, for use with FileChannel. */
    private static final long MAX_FILE_TRANSFER_BLOCK_SIZE = 10 * 1024 * 1024;

    /**
     * Mount root for volumes on Mac, used by the volume checks.
     */
    public static final String VOLUMES = "/Volumes/";

    /**
     * 5 MB, the size below which zipFile reads a file in a single pass.
     */
    private static final int MAX_SINGLE_PASS_SIZE = 5 * 1024 * 1024;

    public static final String ZIP_DIR_TERMINATOR = "/";

    // --------------------------------------------------
    // Misc.
    // --------------------------------------------------

    /**
     * Create path (dirs) to given file. (Given "/aa/bb/cc/dd.txt" creates all dirs "up to" dd.txt)
     * 
     * @param path Path to create
     * @return True if successful (or already exists)
     */
    public static boolean ensurePath(String path) {
        return ensurePath(new File(path));
    }

    /**
     * Create path (given dir) to given file. (Given "/aa/bb/cc" creates dirs cc)
     * 
     * @param path Path to create
     * @return True if successful (or already exists)
     */
    public static boolean ensureDir(String path) {
        return ensureDir(new File(path));
    }

    /**
     * See {@link #ensurePath(File, boolean)}
     */
    public static boolean ensurePath(File file) {
        return ensurePath(file, false);
    }

    /**
     * Create path (dirs) to given file. (Given "/aa/bb/cc/dd.txt" creates all dirs "up to" dd.txt)
     * 
     * For Windows systems, the given path represents the path of the file or directory to create. If true (and the given path is for a non-existent Windows ACL-enabled
     * file or directory) the permissions of the immediate parent of the given path are used instead of any default file permissions that may otherwise be in effect.
     * 
     * For Mac systems, the given path represents the path of the file or directory to create and uses canonical path. If true (and the given path is for a non-existent Mac
     * file or directory) the permissions of the immediate parent of the given path are used instead of any default file permissions that may otherwise be in effect.
     * 
     * On unsupported operating systems, the system's default permissions are used.
     * 
     * @param file Path to create
     * @param useParentPermissions Whether to use the permissions of the immediate parent of the given path; defaults to <code>false</code>
     * @return True if successful (or already exists)
     */
    public static boolean ensurePath(File file, boolean useParentPermissions) {
        // A bare name has no parent, so nothing is created and true is returned.
        return ensureDir(file.getParentFile(), useParentPermissions);
    }

    /**
     * See {@link #ensureDir(File, boolean)}
     */
    public static boolean ensureDir(File dir) {
        return ensureDir(dir, false);
    }

    /**
     * Create path (given dir) to given file. (Given "/aa/bb/cc" creates dirs cc)
     * 
     * For Windows systems, the given path represents the path of the file or directory to create. If true (and the given path is for a non-existent Windows ACL-enabled
     * file or directory) the permissions of the immediate parent of the given path are used instead of any default file permissions that may otherwise be in effect.
     * 
     * For Mac systems, the given path represents the path of the file or directory to create and uses canonical path. If true (and the given path is for a non-existent Mac
     * file or directory) the permissions of the immediate parent of the given path are used instead of any default file permissions that may otherwise be in effect.
     * 
     * On unsupported operating systems, the system's default permissions are used.
     * 
     * @param dir Path to create
     * @param useParentPermissions Whether to use the permissions of the immediate parent of the given path; defaults to <code>false</code>
     * @return True if successful (or already exists)
     */
    public static boolean ensureDir(File dir, boolean useParentPermissions) {
        // A null directory counts as success. An existing path returns true without checking that
        // it is a directory.
        if (dir != null) {
            if (!dir.exists()) {
                return mkdirs(dir, useParentPermissions);
            }
        }
        return true;
    }

    /**
     * Ensure the given file/dir exists and is the correct type, throw exception if not true, use with caution.
     * 
     * @param file
     * @param dir
     * @throws IOException
     */
    public static void ensureExists(File file, boolean dir) throws IOException {
        if (file == null) {
            throw new IOException("FileUtility.ensureExists(): File reference was null; can't complete operation");
        }
        if (!file.exists()) {
            if (dir) {
                mkdirs(file);
            } else {
                file.createNewFile();
            }
        }
        // An existing item of the other type makes this throw.
        if ((dir && file.isFile()) || (!dir && file.isDirectory())) {
            throw new IOException("FileUtility.ensureExists(): File reference was not expected type; file="
                    + file.getAbsolutePath() + "; dir=" + dir);
        }
    }

    /**
     * See {@link #mkdirs(File, boolean)}
     */
    public static boolean mkdirs(File file) {
        return mkdirs(file, false);
    }

    /**
     * Extension to {@link File#mkdirs()} to optionally create directories using filesystem permissions.
     * 
     * For Windows systems, the given directory represents the path of the directory to create. If true (and the given path is for a non-existent Windows ACL-enabled file or
     * directory) the permissions of the immediate parent of the given path are used for the given path instead of any default file permissions that may otherwise be in
     * effect.
     * 
     * For Mac systems, the given directory represents the path of the directory to create. If true (and the given path is for a non-existent Mac directory) the permissions
     * of the immediate parent of the given path are used for the given path instead of any default file permissions that may otherwise be in effect.
     * 
     * This method is *NOT* atomic and will create directories on disk while simultaneously mutating the filesystem permissions of the newly created directories as directories
     * are created. As such, this may fail in the instance some mutation of the parent directory's permissions prevents the newly created directories from having their
     * filesystem path accessed. Furthermore, upon this method returning no existing directory within the path of the given directory is guaranteed to have the same filesystem
     * permissions as any other.
     * 
     * On unsupported operating systems, the system's default permissions are used.
     * 
     * @param file the directory to the path of which is to be created
     * @param useParentPermissions whether to use the filesystem permissions of the immediate parent of the given path for the given path
     * @return {@code true} if the directory was created along with all necessary parent directories; {@code false} otherwise
     */
    public static boolean mkdirs(File file, boolean useParentPermissions) {
        switch (SystemProperties.getOs()) {
        case Windows:
            return mkdirsOnWindows(file, useParentPermissions);
        case Macintosh:
            return mkdirsOnMac(file, useParentPermissions);
        case Linux:
            return mkdirsOnLinux(file, useParentPermissions);
        default:
            // On other systems the parent-permission request is ignored apart from this warning.
            if (useParentPermissions) log.warn("Requested parent permissions be used to create directory={} on unsupported OS={}", file, SystemProperties.getOs());
            return file.mkdirs();
        }
    }

    private static boolean mkdirsOnMac(File file, boolean useParentPermissions) {
        if (file.exists()) {
            // An existing path returns false, as File.mkdirs does.
            return false;
        }
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        String path = fixSeparators(file.getAbsolutePath());
        // Stops at a volume root such as /Volumes/Data or "/", so a volume that is not mounted is
        // never created as a plain folder.
        if (isSafePathAVolume(path)) return false;
        File parent = file.getParentFile();
        // Parents are created first by recursion. The recursive call returns false when the parent
        // already exists, which is why parent.exists() is also accepted before mkdir runs on this
        // level.
        if (parent != null && (mkdirsOnMac(parent, useParentPermissions) || parent.exists()) && file.mkdir()) {
            // Owner and mode are copied from the immediate parent after this level exists. If
            // copying fails, the directory stays on disk but the method reports false.
            if (useParentPermissions) {
                try {
                    Path parentPath = parent.toPath();
                    Path childPath = file.toPath();
                    UserPrincipal owner = Files.getOwner(parentPath);
                    Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(parentPath);
                    log.debug("MAC set owner={} permissions={}", owner, permissions);
                    Files.setOwner(childPath, owner);
                    Files.setPosixFilePermissions(childPath, permissions);
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean mkdirsOnWindows(File file, boolean useParentPermissions) {
        if (useParentPermissions) {
            if (file.exists()) {
                return false;
            }
            File canonFile = null;
            try {
                canonFile = file.getCanonicalFile();
            } catch (IOException e) {
                return false;
            }
            File parent = canonFile.getParentFile();
            // Recursion goes back through mkdirs, so every level created gets the ACL of its own
            // parent, cascading from the first existing ancestor.
            if (parent != null && (mkdirs(parent, useParentPermissions) || parent.exists()) && canonFile.mkdir()) {
                Path parentPath = parent.toPath();
                Path childPath = canonFile.toPath();
                try {
                    AclFileAttributeView parentView = Files.getFileAttributeView(parentPath, AclFileAttributeView.class);
                    AclFileAttributeView childView = Files.getFileAttributeView(childPath, AclFileAttributeView.class);
                    if (parentView != null && childView != null) {
                        List<AclEntry> parentAcls = parentView.getAcl();
                        if (parentAcls != null) {
                            log.debug("Set ACLs={} for path={}", parentAcls, childPath);
                            childView.setAcl(parentAcls);
                            return true;
                        }
                        log.debug("parentAcls is null, unable to set ACLs for path={}", childPath);
                    } else {
                        log.debug("Unable to retrieve required ACL file attribute views for item at path={} and/or its parent, parentView={} childView={}", childPath, parentView, childView);
                    }
                } catch (IOException e) {
                    log.debug("Problem occurred attempting to set ACLs for path={}", childPath, e);
                }
            }
        } else {
            return file.mkdirs();
        }
        // Reached when the directory could not be made or its ACL could not be copied. The
        // directory may still exist in the second case.
        return false;
    }

    private static boolean mkdirsOnLinux(File file, boolean useParentPermissions) {
        if (useParentPermissions) {
            if (file.exists()) {
                return false;
            }
            File canonFile = null;
            try {
                canonFile = file.getCanonicalFile();
            } catch (IOException e) {
                return false;
            }
            File parent = canonFile.getParentFile();
            // Same scheme as on Windows, with owner and POSIX mode copied from each level's parent
            // in place of ACLs.
            if (parent != null && (mkdirs(parent, useParentPermissions) || parent.exists()) && canonFile.mkdir()) {
                Path parentPath = parent.toPath();
                Path childPath = canonFile.toPath();
                try {
                    UserPrincipal owner = Files.getOwner(parentPath);
                    Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(parentPath);
                    log.debug("Set owner={} permissions={} for path={}", owner, permissions, childPath);
                    Files.setOwner(childPath, owner);
                    Files.setPosixFilePermissions(childPath, permissions);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        } else {
            return file.mkdirs();
        }
        return false;
    }

    public static boolean mkdir(File file) {
        if (SystemProperties.isOs(Os.Macintosh)) {
            return mkdirOnMac(file);
        } else {
            return file.mkdir();
        }
    }

    private static boolean mkdirOnMac(File file) {
        if (file.exists()) {
            return false;
        }
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        String path = fixSeparators(file.getAbsolutePath());
        if (isSafePathAVolume(path)) return false;
        return file.mkdir();
    }

    /**
     * See {@link File#renameTo(File)}. This is a simple wrapper for renameTo which rejects null arguments; on Mac the move is performed natively.
     * 
     * @param source
     * @param target
     * @return True if successful, implies source no longer exists and target does.
     */
    public static boolean move(File source, File target) {
        // Null arguments throw before any OS-specific work.
        Objects.requireNonNull(source);
        Objects.requireNonNull(target);
        switch (SystemProperties.getOs()) {
        case Windows:
        case Linux:
        case Other:
            // The boolean is the only failure signal, and whether renameTo works across volumes
            // depends on the platform.
            return source.renameTo(target);
        case Macintosh:
            // The native call reports failure as 0.
            byte success = MacFileUtility.INSTANCE.c42_move_file(source.getAbsolutePath(), target.getAbsolutePath());
            if (success == 0) {
                log.warn("Failed to move item from source={} to target={}  See engine_error.log for more details.", source, target);
                return false;
            }
            return true;
        default:
            throw new UnsupportedOperationException("Unhandled operating system=" + SystemProperties.getOsName());
        }
    }

    // --------------------------------------------------
    // Misc. type checking, etc.
    // --------------------------------------------------

    /**
     * Checks whether the given file exists and is a directory. Filesystem roots are always treated as directories.
     * 
     * @param file File to check
     * @return True if dir
     */
    public static boolean isDirectory(File file) {
        // Null gives false instead of throwing.
        if (file == null) {
            return false;
        }
        try {
            File trueFile = file.getCanonicalFile();
            if (!trueFile.exists()) {
                return false;
            } else if (trueFile.getParentFile() == null) { // filesystem root
                return true;
            } else {
                // The type test uses the file as given, not the canonical form.
                return file.isDirectory();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks if the specified file is a symlink.
     * 
     * @param file file
     * @return Returns true if the file is a symlink.
     */
    public static boolean isSymlink(File file) {
        if (file == null) throw new NullPointerException("File object cannot be null");

        try {
            File canonicalFile;
            // Only the parent is canonicalised and the name is re-attached. A link in an ancestor
            // directory therefore does not count, and only the last component decides. For
            // example, /a/link pointing to /b/x gives /a/link versus /b/x, which differ, so the
            // result is true.
            if (file.getParent() == null) {
                canonicalFile = file;
            } else {
                File canonicalParentDir = file.getParentFile().getCanonicalFile();
                canonicalFile = new File(canonicalParentDir, file.getName());
            }
            return !(canonicalFile.getCanonicalFile().equals(canonicalFile.getAbsoluteFile()));
        } catch (IOException e) {
            // The checked IOException is wrapped in an unchecked exception.
            throw new DebugRuntimeException("Error checking symlink", e);
        }
    }

    /**
     * Return true if the File object is a directory and has no objects inside (or its contents cannot be listed)
     * 
     * @param file File to test
     * @return True if the object is a directory and has no children.
     */
    public static boolean isDirectoryEmpty(File file) {
        boolean isEmpty = false;
        if (isDirectory(file)) {
            // A directory whose contents cannot be listed (null) counts as empty.
            String[] children = file.list();
            isEmpty = children == null || children.length == 0;
        }
        return isEmpty;
    }

    // --------------------------------------------------
    // Path parse/convert
    // --------------------------------------------------

    /**
     * Strip path of trailing dir name.
     * 
     * i.e. /aa/bb/cc returns "cc" /aa/bb/cc/ returns "cc"
     * 
     * @param path Absolute path to dir (or file.)
     * @return Name of the given dir
     */
    public static String getDirectoryName(String path) {

        // Edge case, lone separator is path/dir
        if (path.length() == 1) {
            return path;
        }

        // Strip trailing separator
        if (path.endsWith(SEP)) {
            path = path.substring(0, path.length() - 1);
        }

        // Grab last string after separator
        int pos = path.lastIndexOf('/');
        if (pos != -1) {
            path = path.substring(pos + 1, path.length());
        }

        return path;
    }

    /**
     * Check to see if the file's name on the filesystem equals the name we're looking for. Avoids Windows weirdness with 8.3 filenames.
     * 
     * @param file File to check.
     * @return True if given file's name equals the file's name on the filesystem
     */
    @Deprecated
    public static boolean existsWithExactName(File file) {
        if (!file.exists()) {
            return false;
        }
        try {
            String givenPath = fixSeparators(file.getAbsolutePath());
            String realPath = fixSeparators(file.getCanonicalPath());
            // Also false when any part of the path is a symlink or contains "." or "..", since the
            // canonical form then differs.
            return givenPath.equals(realPath);
        } catch (IOException e) {
            log.warn("{}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Checks whether the file is locked by trying to acquire a FileChannel lock on it.
     */
    public static boolean isLocked(File file) {
        boolean locked = false;
        if (!file.exists()) {
            //do nothing
        } else {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); // open read/write
                    FileChannel fc = raf.getChannel();
                    FileLock lock = fc.tryLock()) {

                // tryLock returns null when another process holds a lock. A lock that is obtained
                // is released at once, so this check never keeps the file locked.
                locked = lock == null;
                if (lock != null) {
                    lock.release();
                }
            } catch (Throwable e) {
                // A lock held inside this JVM surfaces as OverlappingFileLockException. A file
                // that exists but cannot be opened for writing surfaces as FileNotFoundException.
                // Both are reported as locked.
                if (isLockedException(file, e)) return true;
            }
        }
        return locked;
    }

    /**
     * Determines if the given exception indicates the given file is locked. If the exception indicates that the given file could not be found, but it does exist, that is
     * assumed to be due to the file being locked.
     * 
     * @param file the file that was locked
     * @param e the exception
     * @return whether the exception indicates that the file we were trying to access is locked
     */
    public static boolean isLockedException(File file, Throwable e) {
        //overlapping locks are always locks
        if (e instanceof OverlappingFileLockException) {
            return true;
        }
        //a file not found for a file that does exist is probably locked
        if (e instanceof FileNotFoundException && file.exists()) {
            return true;
        }
        //file is locked
        if (e instanceof IOException) {
            //check main message
            String msg = e.getMessage();
            // Matching is on the word "lock" in the message, ignoring case, and looks only one
            // cause deep.
            if (LangUtils.hasValue(msg) && msg.toLowerCase().contains("lock")) {
                log.debug("File locked (VSS)", file, e);
                return true;
            }
            //check exception cause
            if (e.getCause() != null) {
                msg = e.getCause().getMessage();
                if (LangUtils.hasValue(msg) && msg.toLowerCase().contains("lock")) {
                    log.debug("File locked (VSS)", file, e);
                    return true;
                }
            }
        }
        log.debug("File not locked (VSS)", file, e);
        return false;
    }

    /**
     * See {@link #getSafePath(File, Os)}
     */
    public static String getSafePath(File file) {
        return getSafePath(file, SystemProperties.getOs());
    }

    /**
     * Get a string representation of the File's absolute path in a platform-safe manner for all Backup Archive code. These are not windows-safe as standalone strings without
     * a volume name preceding them.
     * 
     * 1. Forward slashes are used everywhere. 2. Windows volume levels are uppercase.
     * 
     * @param file file/folder to get path of
     * @param os an option to use a specific os instead of system default
     * @return string representation of file's absolute path in a safe format for all Backup Archive code
     */
    public static String getSafePath(File file, Os os) {
        String path = fixSeparators(file.getAbsolutePath());
        if (Os.Windows.equals(os)) {
            // Upper-cases only the first character, e.g. "c:/x" becomes "C:/x".
            if (path.charAt(0) >= LOWER_A_CHAR) {
                path = path.substring(0, 1).toUpperCase() + path.substring(1);
            }
        }
        return path;
    }

    public static int compareSafePaths(String p1, String p2) {
        // Plain case-sensitive string order after separators are normalised.
        int compareTo = fixSeparators(p1).compareTo(fixSeparators(p2));
        return compareTo;
    }

    /**
     * Convert backslashes to SEP on Windows, or for Windows absolute paths on any platform. Useful for filters, etc.
     * <p>
     * Important: Code should interact w/ filenames using SEP unless you need (platform) to convert to something else.
     * 
     * @param path Path using File.separator
     * @return Path using SEP
     */
    public static String fixSeparators(String path) {
        if (path == null) {
            return null;
        }

        // On non-Windows systems a backslash is a legal name character, so it is converted only
        // when the string itself looks like "C:\\...".
        boolean shouldReplace = SystemProperties.isOs(Os.Windows) || FileUtility.isWindowsAbsolutePath(path);
        return shouldReplace ? path.replace('\\', '/') : path;
    }

    /**
     * Convert all \ to forward slash's, for all platforms. Useful for filters, etc.
     * <p>
     * 
     * @param path Path using File.separator
     * @return Path using SEP
     */
    public static String replaceBackSlashes(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    public static String fixSeparatorsToOs(String path, Os os) {
        if (os.equals(Os.Windows)) {
            // Converts for the given OS, not the current one.
            return path.replace('/', '\\');
        } else {
            return path.replace('\\', '/');
        }
    }

    /**
     * Replaces colons after the first one and trailing spaces of path components with an underscore.
     * 
     * @param path The path to convert
     * @return A windows safe path
     */
    public static String replaceInvalidWindowsCharacters(String path) {
        if (path == null) return null;

        String outputPath = path;

        // Handle File Streams, don't apply them to the first colon (e.g. C:/)
        int firstColonInd = outputPath.indexOf(':');
        // Only when a second colon exists. The first colon (the drive) is kept and later ones
        // become '_', e.g. "C:/a/b:s" becomes "C:/a/b_s".
        if (firstColonInd > -1 && outputPath.indexOf(':', firstColonInd + 1) > -1) {
            outputPath = outputPath.substring(0, firstColonInd + 1) + outputPath.substring(firstColonInd + 1).replace(':', '_');
        }

        // Break up the path of this item into its components
        String[] pathComponents = outputPath.split(FileUtility.SEP);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pathComponents.length; i++) {
            String component = pathComponents[i];

            // Replace a trailing space character (win32 chokes on whitespace @ end)
            if (component.endsWith(" ")) {
                component = component.substring(0, component.length() - 1) + "_";
            }

            if (i > 0) {
                builder.append(FileUtility.SEP);
            }
            builder.append(component);
        }
        // Preserve the trailing "/" (if there was one) for folders
        if (path.endsWith("/")) {
            builder.append(FileUtility.SEP);
        }

        return builder.toString();
    }

    /**
     * This method takes an absolute path and returns the non-absolute path. Ex: "C:/test/file.ext">"test/file.ext"
     * 
     * @param path
     * @return path without the drive letter and/or colon on windows
     */
    public static String nonAbsolute(String path) {
        path = fixSeparators(path);
        // COLON is used as a regex here and matches only a literal colon. The first colon anywhere
        // in the path is removed.
        path = path.replaceFirst(COLON, EMPTY);
        // A leading "//", the volume prefix read by getVolumeName, loses both slashes.
        if (path.indexOf(DRIVE) == 0) {
            path = path.substring(2);
        }
        if (path.indexOf('/') == 0) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Returns TRUE if parentPath is actually the parent of childPath object passed in. Otherwise, it returns FALSE.
     * 
     * @param parentPath
     * @param childPath
     * @return boolean
     */
    public static boolean isParent(File parentPath, File childPath) {
        return isParent(parentPath.getAbsolutePath(), childPath.getAbsolutePath());
    }

    /**
     * Returns TRUE if parentPath string is actually the parent of childPath string passed in. Otherwise, it returns FALSE.
     * <p>
     * Handles a parent path with or without a trailing separator.
     * 
     * @param parentPath
     * @param childPath
     * @return boolean
     */
    public static boolean isParent(String parentPath, String childPath) {

        String parent = FileUtility.fixSeparators(parentPath);
        // The added separator keeps "/a/b" from counting as the parent of "/a/bc". The length
        // check makes a path not its own parent.
        if (!parent.endsWith(FileUtility.SEP)) {
            parent = parent + FileUtility.SEP;
        }
        String child = FileUtility.fixSeparators(childPath);
        return child.length() > parent.length() && child.startsWith(parent);
    }

    /**
     * Copies files to a directory.
     */
    public static void copyFiles(File toDir, File... files) throws IOException {
        FileUtility.mkdirs(toDir);
        if (toDir.exists() && toDir.isDirectory()) {
            for (File file : files) {
                try {
                    FileUtility.copyFile(file, toDir);
                } catch (IOException e) {
                    log.warn("File could not be copied: {}", file.getAbsolutePath());
                    throw e;
                }
            }
        } else {
            log.warn("copyFiles: toDir must be a valid directory!");
        }
    }

    /**
     * If copy is a directory this method will copy orig to the directory "copy" and keep its name. If copy is a file then orig will be copied to a file with the path copy.
     * 
     * @throws IOException
     */
    public static File copyFile(File orig, File copy) throws IOException {
        // A missing source is created as an empty file, so copying it yields an empty target
        // rather than an error.
        FileUtility.ensurePath(orig);
        orig.createNewFile();
        FileUtility.ensurePath(copy);
        File copyFile = copy;
        // When the target is an existing directory, the copy keeps the source's name inside it.
        if (copy.exists() && copy.isDirectory()) {
            copyFile = new File(copy.getAbsolutePath() + FileUtility.SEP + orig.getName());
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel origChannel = null;
        FileChannel copyChannel = null;
        try {
            fis = new FileInputStream(orig);
            fos = new FileOutputStream(copyFile);
            origChannel = fis.getChannel();
            copyChannel = fos.getChannel();

            // Transfer in blocks rather than all in one call
            long position = 0;
            long numTransferred;
            // transferTo may move fewer bytes than asked, so the position advances by the actual
            // count. The loop ends when a call moves nothing, which is at the end of the source.
            do {
                long blockSize = MAX_FILE_TRANSFER_BLOCK_SIZE;
                numTransferred = origChannel.transferTo(position, blockSize, copyChannel);
                position += numTransferred;
            } while (numTransferred > 0);
        } finally {
            IOUtil.close(origChannel);
            IOUtil.close(copyChannel);
            IOUtil.close(fis);
            IOUtil.close(fos);
        }

        return copyFile;
    }

    public static boolean isEmptyDirectory(File file) {
        if (file.isDirectory()) {
            String files[] = file.list();
            return files == null || files.length == 0;
        }
        return false;
    }

    // --------------------------------------------------
    // Other.
    // --------------------------------------------------

    /**
     * Ensure object is not symlink before deleting
     */
    public static boolean deleteAll(File file) {
        return FileUtility.deleteAll(file, true);
    }

    /**
     * Ensure object is not symlink before deleting
     */
    public static boolean deleteAll(File file, boolean removeDir) {
        return FileUtility.deleteAll(file, removeDir, true);
    }

    /**
     * Ensure object is not symlink before deleting
     */
    public static boolean deleteAll(File file, boolean removeDirs, boolean removeTop) {
        // Symlinked directories are not descended into. Their contents survive, and only the link
        // itself is removed below.
        if (FileUtility.isDirectory(file) && !FileUtility.isSymlink(file)) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Children always get removeTop true. The first child that cannot be deleted
                    // stops the walk and leaves the rest in place.
                    if (!deleteAll(files[i], removeDirs)) {
                        return false;
                    }
                }
            }
        }

        if (removeTop) {
            // With removeDirs false, directories are only emptied and kept, and only files are
            // deleted.
            return FileUtility.isDirectory(file) && !removeDirs ? true : file.delete();
        }

        return true;
    }

    /**
     * Deletes all files in a directory given regex pattern
     * 
     * @param directory Directory to search
     * @param patternRegex Regex pattern to search for
     * @return int Number of files deleted
     */
    public static int deleteFiles(File directory, String patternRegex) {
        // Only handles files right now
        int numDeleted = 0;
        File[] files = directory.listFiles(new PatternFileFilter(patternRegex));
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.delete()) {
                    numDeleted++;
                }
            }
        }
        return numDeleted;
    }

    public static MD5Value generateFileChecksum(File file) throws FileNotFoundException, IOException {

        // A directory's checksum is the MD5 of its path string, not of its contents. Two
        // directories match only when their paths match.
        if (isDirectory(file)) {
            MD5Digest md5 = new MD5Digest();
            md5.update(file.getPath());
            return md5.digest();
        } else {
            return MD5Digest.generateChecksum(file);
        }
    }

    public static boolean verifyFileChecksum(File fileOne, File fileTwo) throws IOException {
        MD5Value fileOneChecksum = generateFileChecksum(fileOne);
        return verifyFileChecksum(fileOneChecksum, fileTwo);
    }

    public static boolean verifyFileChecksum(MD5Value checksum, File file) throws IOException {
        MD5Value otherChecksum = generateFileChecksum(file);
        return verifyFileChecksum(checksum, otherChecksum);
    }

    public static boolean verifyFileChecksum(MD5Value checksumOne, MD5Value checksumTwo) {
        // Hex strings are compared ignoring case.
        String checksumOneStringUppercase = checksumOne.asHex().toUpperCase();
        String checksumTwoStringUppercase = checksumTwo.asHex().toUpperCase();
        return checksumOneStringUppercase.equals(checksumTwoStringUppercase);
    }

    public static File zip(File sFile) throws IOException {
        return FileUtility.zip(new File[] { sFile }, new File(sFile.getAbsolutePath() + ".zip"), null, null);
    }

    public static File zip(File sFile, IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFile, new File(sFile.getAbsolutePath() + ".zip"), callback);
    }

    public static File zip(File sFile, File archiveName, IZipCallBack callback) throws IOException {
        return FileUtility.zip(new File[] { sFile }, archiveName, null, callback);
    }

    public static File zip(File sFile, File archiveName) throws IOException {
        return FileUtility.zip(new File[] { sFile }, archiveName, null, null);
    }

    public static File zip(File[] sFiles, File archiveName) throws IOException {
        return FileUtility.zip(sFiles, archiveName, null, null);
    }

    public static File zip(File[] sFiles, File archiveName, FileFilter filter, IZipCallBack callback) throws IOException {
        try (C42ZipOutputStream zos = new C42ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveName)), callback)) {
            // The default method for entries written through this stream is DEFLATED.
            zos.setMethod(ZipOutputStream.DEFLATED);
            for (File sFile : sFiles) {
                FileUtility.zip(zos, sFile, null, filter, callback);
            }
        }
        return archiveName;
    }

    private static void zip(ZipOutputStream zos, File sFile, String parentName, FileFilter filter, IZipCallBack callback) throws IOException {
        // A null parent places the item at the archive root. Children are named "parent/child"
        // relative to the item given.
        String adjustedParentName = parentName != null ? parentName + FileUtility.SEP : "";
        FileUtility.zipFile(zos, sFile, adjustedParentName);
        if (callback != null) {
            callback.fileStarted(sFile);
        }
        if (sFile.isDirectory()) {
            log.trace("DIRECTORY; file={}", sFile.getAbsolutePath());
            File[] children = sFile.listFiles(filter);
            for (File child : children) {
                FileUtility.zip(zos, child, adjustedParentName + sFile.getName(), filter, callback);
            }
        } else {
            log.trace("GOOD FILE; file={}", sFile.getAbsolutePath());
        }
    }

    private static void zipFile(ZipOutputStream zos, File file, String parentName) throws IOException {
        try {
            if (file.isDirectory()) {
                // Only empty directories get their own entry. Non-empty ones are implied by their
                // children's paths.
                if (file.listFiles() == null || file.listFiles().length == 0) {
                    ZipEntry entry = new ZipEntry(parentName + file.getName() + FileUtility.SEP);
                    entry.setMethod(ZipOutputStream.DEFLATED);
                    zos.putNextEntry(entry);
                }
            } else {
                String entryFilePath;

                if (!StringUtils.isEmpty(parentName)) {
                    while (parentName.startsWith(SEP)) {
                        log.debug("Stripping zip directory terminator from beginning of parent path ({})", parentName);
                        parentName = parentName.substring(1, parentName.length() - 1);
                    }

                    while (parentName.endsWith("//")) {
                        log.debug("Stripping extra zip directory terminator from end of parent path ({})", parentName);
                        parentName = parentName.substring(0, parentName.length() - 1);
                    }

                    if (!parentName.endsWith(SEP)) {
                        parentName += SEP;
                    }

                    entryFilePath = parentName + file.getName();
                } else {
                    entryFilePath = file.getName();
                }

                ZipEntry entry = new ZipEntry(entryFilePath);
                // Size and CRC are set before writing. For DEFLATED entries, closeEntry then
                // checks them against the written data and throws ZipException if the file changed
                // between measuring and writing.
                entry.setMethod(ZipEntry.DEFLATED);
                entry.setSize(file.length());
                CRC32 crc = new CRC32();
                // Files under 5 MB (5,242,880 bytes) are read whole into memory once. Larger files
                // are read twice in 2 KB chunks, once for the CRC and once for the data.
                if (file.length() < MAX_SINGLE_PASS_SIZE) {
                    byte[] byteArray = FileUtility.readBytes(file.getAbsolutePath());
                    int byteArraySize = byteArray.length;
                    crc.update(byteArray, 0, byteArraySize);
                    entry.setCrc(crc.getValue());
                    zos.putNextEntry(entry);
                    zos.write(byteArray, 0, byteArraySize);
                } else {
                    // first pass computes the CRC, second pass writes the data
                    BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
                    byte[] byteArray = new byte[2 * 1024];
                    try {
                        int bytesRead = fis.read(byteArray);

                        while (bytesRead >= 0) {
                            crc.update(byteArray, 0, bytesRead);
                            bytesRead = fis.read(byteArray);
                        }
                        entry.setCrc(crc.getValue());

                        zos.putNextEntry(entry);

                        // The first stream is exhausted by the CRC pass, so the file is reopened
                        // from the start.
                        fis.close();
                        // open the file and actually read it
                        fis = new BufferedInputStream(new FileInputStream(file));

                        bytesRead = fis.read(byteArray);
                        while (bytesRead >= 0) {
                            zos.write(byteArray, 0, bytesRead);
                            bytesRead = fis.read(byteArray);
                        }
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ZipEntry entry = new ZipEntry(parentName + file.getName());
            entry.setMethod(ZipEntry.DEFLATED);
            entry.setSize(file.length());
            zos.putNextEntry(entry);
        } finally {
            // Every path ends the current entry here. When no entry was started, as for a
            // non-empty directory, closeEntry has nothing to close.
            if (zos != null) {
                zos.closeEntry();
            }
        }
    }

    /**
     * Unzip a file into a given output directory.
     * 
     * <p>
     * To prevent path traversal attacks, any ".." component in a zip entry name causes this method to throw a PathTraversalException for the entire unzip operation. If this
     * exception is encountered, the caller may interpret this as if nothing was extracted, even though some files may have been written to disk.
     * 
     * @param inputFile
     * @param outputDir
     * @throws IOException
     */
    public static void unzip(File inputFile, File outputDir) throws IOException {
        // Checked before the archive is opened, so nothing is extracted into a missing or
        // read-only directory.
        if (!outputDir.isDirectory() || !outputDir.canWrite()) {
            throw new IOException("Output directory for unzip() does not exist or is not writable; outputDir=" + outputDir);
        }
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(inputFile)))) {

            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                // A ".." entry aborts the whole unzip, but files already extracted by earlier
                // entries stay on disk.
                File outputFile = FileUtility.getDescendentPath(outputDir, entry.getName());
                // Parent directories are made per entry because an archive need not contain
                // separate directory entries.
                if (!FileUtility.ensurePath(outputFile)) {
                    throw new IOException("Unable to create parent directories while extracting ZIP file; outputFile=" + outputFile);
                }

                if (entry.isDirectory()) {
                    // mkdir fails when an earlier entry already created the directory, so that
                    // case is accepted through isDirectory.
                    if (!outputFile.mkdir() && !outputFile.isDirectory()) {
                        throw new IOException("Unable to create directory while extracting ZIP file; outputFile=" + outputFile);
                    }
                } else {
                    final int BUFFER_SIZE = 2 * 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // An existing file at the target path is overwritten.
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile), buffer.length)) {
                        int count;
                        while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
            }
        }
    }

    /**
     * The purpose of this operation is to carefully interpret a relative path within the context of a given directory.
     * 
     * <p>Path traversal sequences are disallowed (such as "../", or "..\\" on Windows).</p>
     * 
     * @param directory
     * @param relativePath
     * @return file
     * @throws PathTraversalException
     */
    public static File getDescendentPath(File directory, String relativePath) throws PathTraversalException {
        //abort the entire operation if any path component tries to escape the working directory;
        //linux does not consider backslashes to be separators, but windows does.
        String separatorRegex = SystemProperties.isOs(Os.Windows) ? "[/\\\\]" : SEP;
        String[] components = relativePath.split(separatorRegex);
        if (LangUtils.in(DOT + DOT, components)) {
            throw new PathTraversalException(directory, relativePath);
        }
        File file = new File(directory, relativePath);

        return file;
    }

    /**
     * Extends IOException so callers of unzip that catch IOException also receive it.
     */
    public static class PathTraversalException extends IOException {
        private static final long serialVersionUID = 1L;

        public PathTraversalException(File directory, String relativePath) {
            super("Path traversal detected! directory=" + directory + ", relativePath=" + relativePath);
        }
    }

    /**
     * Compress an uncompressed file into a gzip compressed one.
     */
    public static void gzip(File inputFile, File outputFile) throws CompressionIOException {
        gzip(inputFile, outputFile, null);
    }

    public static void gzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
        try (InputStream in = new FileInputStream(inputFile); GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outputFile), CompressUtility.BUFFER_SIZE)) {
            transfer(in, out, control);
        } catch (IOException e) {
            throw new CompressionIOException("IOException in gzip", e);
        }
    }

    public static void gunzip(File inputFile, File outputFile) throws CompressionIOException {
        gunzip(inputFile, outputFile, null);
    }

    public static void gunzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(inputFile), CompressUtility.BUFFER_SIZE); OutputStream out = new FileOutputStream(outputFile);) {
            transfer(in, out, control);
        } catch (IOException e) {
            throw new CompressionIOException("IOException in gunzip", e);
        }
    }

    private static void transfer(InputStream in, OutputStream out, Control control) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        int total = 0;
        final int checkSize = 512 * 1024;
        int controlCheck = checkSize;
        // Control is consulted about every 512 KB. With 8192-byte reads, 64 reads reach 524,288,
        // which is not yet above the mark. The check therefore runs at 532,480, and the next mark
        // becomes 1,056,768.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
            if (control == null) continue;
            total += len;
            if (total > controlCheck) {
                controlCheck = total + checkSize;
                control.check();
            }
        }
    }

    // --------------------------------------------------
    // Filenames
    // --------------------------------------------------

    /**
     * Inject string before extension, i.e. test.abc, inject _1, test_1.abc
     * 
     * @param path Path to file
     * @param str String to inject
     * @return New string with injected value
     */
    public static String inject(String path, String str) {
        // Uses the last dot anywhere in the path, e.g. "test.abc" with "_1" gives "test_1.abc". A
        // path with no dot gets the string appended.
        int lastIndexOf = path.lastIndexOf(FileUtility.DOT_CHAR);
        if (lastIndexOf > -1) {
            return path.substring(0, lastIndexOf) + str + path.substring(lastIndexOf);
        } else {
            return path + str;
        }
    }

    /**
     * Prepends the specified string to the filename portion of a path.
     * 
     * @param path
     * @param str
     * @return prepended String
     */
    public static String prepend(File path, String str) {
        String parent = path.getParent();
        // Joins with '/' whatever the platform.
        return (parent != null ? parent + FileUtility.SEP : "") + str + path.getName();
    }

    // --------------------------------------------------
    // File contents
    // --------------------------------------------------

    /**
     * Write the bytes to the specified path in a paranoid manner.
     * 
     * @param path
     * @param bytesToWrite
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeBytesParanoid(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
        // A null or empty path returns without writing and without error.
        if (!LangUtils.hasValue(path)) return;

        if (!LangUtils.hasValue(path)) return;

        // Up to 3 durable writes, each verified by reading the file back. There is a 1 s pause
        // after every failed attempt, including the last, before the IOException.
        final int attempts = 3;
        final int delayBetweenAttempts = 1000;

        int bytesWritten = 0;
        try {
            boolean success = false;
            for (int i = 0; i < attempts; ++i) {
                bytesWritten = FileUtility.writeBytesDurable(path, ByteBuffer.wrap(bytesToWrite));
                if (bytesWritten == bytesToWrite.length) {
                    byte[] bytes = FileUtility.readBytes(path);
                    if (ByteArray.equals(bytesToWrite, bytes)) {
                        success = true;
                        break;
                    }
                    log.warn("Unable to write bytes, verify mismatch. file={}", path);
                } else {
                    log.warn("Unable to write bytes, not all bytes written. file={}", path);
                }
                Thread.sleep(delayBetweenAttempts);
            }
            if (!success) {
                throw new IOException("Unable to write bytes, failed after " + attempts + " attempts. file=" + path);
            }
        } catch (InterruptedException e) {
            throw new IOException("Unable to write bytes, interrupted during retry. file=" + path);
        }

    }

    public static int writeBytes(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
        return writeBytes(path, ByteBuffer.wrap(bytesToWrite), false);
    }

    public static int writeBytes(String path, ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
        return writeBytes(path, bytesToWrite, false);
    }

    public static int writeBytesDurable(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
        return writeBytes(path, ByteBuffer.wrap(bytesToWrite), true);
    }

    public static int writeBytesDurable(String path, ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
        return writeBytes(path, bytesToWrite, true);
    }

    /**
     * Write a byte-buffer to a file using a FileChannel, return number of bytes written.
     * 
     * @param path Path to file
     * @param bytesToWrite ByteBuffer of data
     * @param force Whether to force the written data to the storage device
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static int writeBytes(String path, ByteBuffer bytesToWrite, boolean force) throws FileNotFoundException, IOException {
        ensurePath(path);
        // Opening truncates any existing file.
        FileOutputStream fos = new FileOutputStream(path);
        FileChannel fc = fos.getChannel();
        int bytesWritten;
        int totalBytesWritten = 0;
        try {
            // Stops when the buffer is drained or a write makes no progress, so the count returned
            // can be short. The caller's buffer position is advanced.
            do {
                bytesWritten = fc.write(bytesToWrite);
                totalBytesWritten += bytesWritten;
            } while ((bytesToWrite.hasRemaining()) && (bytesWritten > 0));
            return totalBytesWritten;
        } finally {
            // force runs in finally, so data and metadata are pushed to the device even when a
            // write throws.
            if (force) {
                fc.force(true);
            }
            IOUtil.close(fc);
            IOUtil.close(fos);
        }
    }

    /**
     * Read a byte-array from a file using a FileChannel, return bytes read.
     * 
     * @param path Path to file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] readBytes(String path) throws FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(path);
        FileChannel chan = fis.getChannel();

        try {
            int len = (int) chan.size();
            ByteBuffer buf = ByteBuffer.allocate(len);
            chan.read(buf);
            return buf.array();
        } finally {
            IOUtil.close(chan);
            IOUtil.close(fis);
        }
    }

    /**
     * Read in contents of a text file
     * 
     * @param path Path to text file
     * @return Contents of text file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String readTextFile(String path) throws FileNotFoundException, IOException {
        File f = new File(path);
        StringBuilder builder = new StringBuilder();
        // FileReader decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(f));) {
            String line = reader.readLine();
            while (line != null) {
                // Line endings are normalised to "\n", and a "\n" is added after the last line
                // even if the file had none.
                builder.append(line).append("\n");
                line = reader.readLine();
            }
        }
        return builder.toString();
    }

    public static boolean isValidFilenameCharacter(char c, Os os) {
        if (Os.Windows.equals(os)) {
            // Characters below 32 are control characters, and the rest are names Windows reserves.
            return c > 31 && c != '<' && c != '>' && c != '\"' && c != '/' && c != '\\' && c != '|' && c != COLON_CHAR && c != '*' && c != '?';
        }
        // everything but '/' and control characters is valid on Mac and Unix
        return c > 31 && c != '/';
    }

    // --------------------------------------------------
    // Utility
    // --------------------------------------------------

    /**
     * Util for logging file information, normally used in exception handlers.
     * 
     * @param file File instance to log, must not be null
     */
    public static void log(File file) {
        try {
            log.info("{}", file);
            log.info("+ length={}", file.length());
            log.info("+ isAbsolute={}", file.isAbsolute());
            log.info("+ isDirectory={}", FileUtility.isDirectory(file));
            log.info("+ isFile={}", file.isFile());
            log.info("+ isHidden={}", file.isHidden());
            log.info("+ getParent={}", file.getParent());
            log.info("+ getName={}", file.getName());
            log.info("+ getPath={}", file.getPath());
            log.info("+ getAbsolutePath={}", file.getAbsolutePath());
            File absFile = file.getAbsoluteFile();
            log.info("+ absFile={}", absFile);
            log.info("+ absFile={}", absFile.getAbsoluteFile());
            log.info("+ getCanonicalPath={}", file.getCanonicalPath());
            log.info("+ getSafePath={}", getSafePath(file));
            log.info("+ nonAbsolute={}", nonAbsolute(file.getPath()));
            log.info("+ nonAbsolute safePath={}", nonAbsolute(getSafePath(file)));

            File[] files = file.listFiles();
            log.info("+ files={}", files != null ? "" + Arrays.asList(files) : "");

        } catch (IOException e) {
            log.warn("Problem logging file info {}", e.toString(), e);
        }
    }

    /**
     * Extracts the "volume name" from a safe, absolute path.
     * 
     * @param name
     * @return volume name given the path name
     */
    public static String getVolumeName(String name) {
        name = FileUtility.fixSeparators(name);
        if (!LangUtils.hasValue(name)) {
            return null;
        } else if (name.startsWith(FileUtility.DRIVE)) {
            if (name.length() > 2) {
                int index = name.indexOf('/', 2);
                if (index > 2) {
                    return name.substring(2, index);
                } else {
                    return name.substring(2);
                }
            }
        } else if (name.startsWith(FileUtility.SEP)) {
            // "/Volumes/Data/x" gives "Data". Any other absolute path gives "/".
            String volName = getMacVolumeName(name);
            if (volName != null) {
                return volName;
            }
            return FileUtility.SEP;
        } else if (name.length() >= 2 && name.charAt(1) == COLON_CHAR) {
            return name.substring(0, 1);
        }
        log.warn("Unable to determine volume name, maybe its not a fully qualified path. path={}", name);
        return SEP;
    }

    public static String getMacVolumeName(String name) {
        if (name.startsWith(FileUtility.VOLUMES)) {
            // "/Volumes/" alone gives null. "/Volumes/Data" and "/Volumes/Data/x" both give
            // "Data".
            int endIndex = name.indexOf('/', FileUtility.VOLUMES.length());
            if (endIndex > FileUtility.VOLUMES.length()) {
                return name.substring(FileUtility.VOLUMES.length(), endIndex);
            } else if (name.length() > FileUtility.VOLUMES.length()) {
                return name.substring(FileUtility.VOLUMES.length());
            }
        }
        return null;
    }

    public static String getMacRootVolumeName() {
        if (SystemProperties.isOs(Os.Macintosh)) {
            File[] volumes = new File(FileUtility.VOLUMES).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && pathname.exists() && !pathname.isHidden();
                }
            });
            for (File f : volumes) {
                try {
                    // The boot volume is the entry under /Volumes whose canonical path is "/".
                    if (f.getCanonicalPath().equals(FileUtility.SEP)) {
                        return f.getName();
                    }
                } catch (IOException e) {
                    log.warn("{}", e.getMessage(), e);
                }
            }
        }
        return null;
    }

    public static boolean isSafePathAVolume(String safePath) {
        if (safePath.equals(FileUtility.SEP)) {
            return true;
        } else if ((safePath.length() <= 3) && (safePath.length() > 1) && (safePath.charAt(1) == COLON_CHAR)) {
            return true;
        } else if (safePath.startsWith(FileUtility.VOLUMES) && safePath.length() > FileUtility.VOLUMES.length()) {
            int sepInd = safePath.indexOf('/', FileUtility.VOLUMES.length());
            // "/Volumes/Data" and "/Volumes/Data/" are volumes. "/Volumes/Data/x" is not.
            return sepInd == -1 || sepInd == safePath.length() - 1;
        } else {
            return false;
        }
    }

    public static boolean isBundle(String path) {
        if (SystemProperties.isOs(Os.Macintosh)) {
            for (String ext : MAC_BUNDLE_EXTENSIONS) {
                // A match needs the extension followed by '/', so only paths written with a
                // trailing separator are recognised, ignoring case.
                if (path.toLowerCase().endsWith((ext + FileUtility.SEP).toLowerCase())) return true;
            }
        } else if (SystemProperties.isOs(Os.Windows)) {
            for (String ext : WIN_BUNDLE_EXTENSIONS) {
                if (path.toLowerCase().endsWith(ext + FileUtility.SEP)) return true;
            }
        }
        return false;
    }

    // --------------------------------------------------
    // Windows specific
    // --------------------------------------------------

    public static boolean isWindowsAbsolutePath(String safePath) {
        // Needs a colon at index 1 followed by either separator. "C:" alone is false, and the
        // first character is not checked to be a letter.
        if (safePath.length() < 3) {
            return false;
        } else if (!(safePath.charAt(1) == COLON_CHAR)) {
            return false;
        } else if (!((safePath.charAt(2) == '/') || (safePath.charAt(2) == WIN_SEP_CHAR))) {
            return false;
        }
        return true;
    }

    public static boolean isWindowsRoot(String safePath) {
        // Only the forward-slash form "X:/" is a root here.
        return (safePath.length() == 3) && (safePath.charAt(1) == COLON_CHAR) && (safePath.charAt(2) == '/');
    }

    public static long calcDiskUsage(File file) {

        long byteCount = 0;

        if (file == null || !file.exists()) {
            // ignore
        } else if (file.isFile()) {
            byteCount = file.length();
        } else if (file.isDirectory()) {
            String contents[] = file.list();
            if (contents != null) {
                for (String element : contents) {
                    // Sums file lengths recursively. A missing file or an unlistable directory
                    // adds 0.
                    byteCount += calcDiskUsage(new File(file, element));
                }
            }
        }

        return byteCount;
    }

    public static void logFiles(File file) {
        LogStats stats = new LogStats();
        logFiles(file, stats);
        log.info("{}: numDirs={}, numFiles={}, numBytes={}{}", file, stats.numDirs, stats.numFiles, stats.numBytes, stats.numOther > 0 ? ", numOther=" + stats.numOther : "");
    }

    private static void logFiles(File file, LogStats stats) {
        if (file == null || !file.exists()) {
            // ignore
        } else if (file.isFile()) {
            long len = file.length();
            stats.numFiles++;
            stats.numBytes += len;

            log.info("{} {} {} ", len, new Date(file.lastModified()), file.getAbsolutePath());
        } else if (file.isDirectory()) {
            stats.numDirs++;
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    logFiles(child, stats);
                }
            }

            // Otherwise its something other than a file dir...
        } else {
            // Counts items that exist but are neither file nor directory.
            stats.numOther++;
        }
    }

    private static final class LogStats {
        int numFiles;

        int numDirs;

        int numOther;

        long numBytes;
    }

    // --------------------------------------------------
    // Other
    // --------------------------------------------------

    /**
     * Generates the next file given an existing file. This method will look at existing files with a similar name, and figure out what sequence number the created file
     * should have.
     */
    public static File getNextFile(File file) {
        File newFile = null;
        if (file != null) {
            File parent = file.getParentFile();
            String parentPath = parent != null ? parent.getAbsolutePath() : EMPTY;
            String filename = file.getName();

            String basename = filename;
            String extension = EMPTY;
            // A dot at index 0, as in ".cfg", is not an extension. With "a.tar.gz" only ".gz" is
            // kept apart.
            int index = filename.lastIndexOf(DOT);
            if (index > 0) {
                basename = filename.substring(0, index);
                extension = DOT + filename.substring(index + 1);
            }
            Integer nextSequence = getNextSequence(file);
            // Example: with log_1.txt present, log.txt becomes log_2.txt.
            newFile = new File(parentPath + File.separator + basename + "_" + nextSequence + extension);
        }
        return newFile;
    }

    /**
     * Gets the next sequence of the given file's basename. This is useful in instances where an incremental number needs to be added to a given file.
     */
    public static Integer getNextSequence(File file) {
        Integer nextSequence = null;
        if (file != null) {
            File newFile = null;
            int counter = 0;

            File parent = file.getParentFile();
            String parentPath = parent != null ? parent.getAbsolutePath() : EMPTY;
            String filename = file.getName();

            String basename = filename;
            String extension = EMPTY;
            int index = filename.lastIndexOf(DOT);
            if (index > 0) {
                basename = filename.substring(0, index);
                extension = DOT + filename.substring(index + 1);
            }
            // Numbering starts at 1 and returns the first number with no existing file. Nothing is
            // created, so the name is only free at the time of the check.
            newFile = new File(parentPath + File.separator + basename + "_" + ++counter + extension);
            while (newFile.exists()) {
                newFile = new File(parentPath + File.separator + basename + "_" + ++counter + extension);
            }
            nextSequence = counter;
        }
        return nextSequence;
    }

    public static boolean equals(String pathA, String pathB) {
        // Compares abstract paths without resolving "." or "..". On Windows the comparison ignores
        // case.
        boolean equals = new File(pathA).equals(new File(pathB));
        return equals;
    }

    public static int compareTo(String pathA, String pathB) {
        int compare = new File(pathA).compareTo(new File(pathB));
        return compare;
    }

    public static boolean isSameVolume(File file1, File file2) throws IOException {
        boolean sameVolume = true;
        if (SystemProperties.isOs(Os.Windows)) {
            // Windows compares only the first character of each canonical path. Other systems
            // always report the same volume.
            char srcDrive = file1.getCanonicalPath().charAt(0);
            char dstDrive = file2.getCanonicalPath().charAt(0);
            if (srcDrive != dstDrive) {
                sameVolume = false;
            }
        }
        return sameVolume;
    }

    /**
     * Creates a file in the specified directory named with the given long ID.  Returns true if the file was created.
     * @param folder The folder in which to create the ID file
     * @param id The ID to append to the path of the given folder
     * @return True if the ID file was successfully created
     */
    public static boolean tagFolder(File folder, long id) throws IOException {
        if (!folder.isDirectory()) {
            return false;
        }
        // An existing entry with this name returns false and is left untouched. The content is the
        // decimal id in the default charset.
        String idStr = "" + id;
        File idPath = new File(folder, idStr);
        if (idPath.exists()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(idPath)) {
            out.write(idStr.getBytes());
            out.flush();
            return true;
        }
    }

    /**
     * Builder-like instance with internal state to define simple boolean file permissions.
     * 
     * Different file systems may interpret the semantic meaning of these permissions in different ways.
     * 
     * @see #setFileOwnerPermissions(java.nio.file.Path, FileUtility.SimpleFilePermissions, boolean)
     */
    public static class SimpleFilePermissions {
        private boolean read;

        private boolean write;

        private boolean execute;

        public SimpleFilePermissions setRead(boolean read) {
            this.read = read;
            return this;
        }

        public SimpleFilePermissions setWrite(boolean write) {
            this.write = write;
            return this;
        }

        public SimpleFilePermissions setExecute(boolean execute) {
            this.execute = execute;
            return this;
        }

        public boolean isRead() {
            return read;
        }

        public boolean isWrite() {
            return write;
        }

        public boolean isExecute() {
            return execute;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("read=").append(read);
            sb.append(", write=").append(write);
            sb.append(", execute=").append(execute);
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SimpleFilePermissions that = (SimpleFilePermissions) o;

            if (read != that.read) {
                return false;
            }
            if (write != that.write) {
                return false;
            }
            return execute == that.execute;
        }

        @Override
        public int hashCode() {
            return Objects.hash(read, write, execute);
        }
    }

    /**
     * Sets the file owner permissions to the given simple file permissions if the underlying file system supports it.  This method will unsafely swallow thrown exceptions if
     * they occur.  It is expected a MAC or Windows file system is backing the given path.
     *
     * @see SimpleFilePermissions
     *
     * @param path the path from and to which to set the permissions
     * @param simpleFilePermissions a builder-like instance that defines generally supported read, write, and execute permissions
     * @param failIfUnable if {@code true}, a {@link DebugRuntimeException} will be thrown for swallowed {@link IOException}s.
     */
    public static void setFileOwnerPermissions(Path path, SimpleFilePermissions simpleFilePermissions, boolean failIfUnable) {
        try {
            // The ACL view is used whenever the file system offers one. Otherwise POSIX
            // permissions are set. Only IOException is handled below.
            AclFileAttributeView aclFileAttributes = Files.getFileAttributeView(path, AclFileAttributeView.class);
            if (aclFileAttributes != null) {
                setACLFileOwnerPermissions(path, aclFileAttributes, simpleFilePermissions);
            } else {
                setPosixFileOwnerPermissions(path, simpleFilePermissions);
            }
            log.debug("Restrictive file owner permissions successfully applied to {}", path);
        } catch (IOException e) {
            String msg = "Unable to apply owner file permissions to {}; {}";
            log.warn("Unable to apply owner file permissions to {}; {}", path, simpleFilePermissions);
            if (failIfUnable) {
                throw new DebugRuntimeException(msg, path, simpleFilePermissions, e);
            }
        }
    }

    /**
     * Set file permissions for ACL file system. Windows.
     *
     * @param path a directory or file
     * @param aclFileAttributes a non-null instance that supports ACLs
     * @param simpleFilePermissions a builder-like instance that defines generally supported read, write, and execute permissions
     *
     * @throws IOException if the permissions could not be set
     */
    private static void setACLFileOwnerPermissions(Path path, AclFileAttributeView aclFileAttributes, SimpleFilePermissions simpleFilePermissions) throws IOException {
        UserPrincipal fileOwner = Files.getOwner(path);
        List<AclEntry> aclList = aclFileAttributes.getAcl();

        // Iterates over a copy because aclList is edited inside the loop. Every ALLOW entry is
        // removed, and only the owner's ALLOW entry is added back with the adjusted rights. The
        // owner's DENY entries are dropped, while DENY entries for other principals stay.
        for (AclEntry aclEntry : new ArrayList<AclEntry>(aclList)) {
            if (aclEntry.type() == AclEntryType.ALLOW) {
                // remove and add back whats necessary
                aclList.remove(aclEntry);
                if (fileOwner.equals(aclEntry.principal())) {
                    // setup owner permissions
                    AclEntry.Builder builder = AclEntry.newBuilder(aclEntry);
                    builder.setPermissions(applyPermissions(aclEntry.permissions(), simpleFilePermissions));
                    aclList.add(builder.build());
                }
            } else if (aclEntry.type() == AclEntryType.DENY) {
                if (fileOwner.equals(aclEntry.principal())) {
                    // remove this one
                    aclList.remove(aclEntry);
                }
            }
            // AUDIT / ALARM are not supported here
        }

        // When the owner had no ALLOW entry and nothing else is left, a fresh owner ALLOW entry is
        // built from an empty set, so the ACL is never written back empty.
        if (aclList.isEmpty()) {
            AclEntry.Builder builder = AclEntry.newBuilder();
            builder.setType(AclEntryType.ALLOW);
            builder.setPrincipal(fileOwner);
            builder.setPermissions(applyPermissions(new HashSet<AclEntryPermission>(), simpleFilePermissions));
            aclList.add(builder.build());
        }
        aclFileAttributes.setAcl(aclList);
    }

    /**
     * Adds or removes the ACL permissions matching the read, write and execute flags of the given simple file permissions.
     */
    private static Set<AclEntryPermission> applyPermissions(Set<AclEntryPermission> aclEntryPermissions, SimpleFilePermissions simpleFilePermissions) {
        // Edits and returns the same set it is given. Each flag both adds its rights when true and
        // strips them when false, so the result never depends on what the entry held before for
        // those rights.
        if (simpleFilePermissions.isRead()) {
            aclEntryPermissions.add(AclEntryPermission.READ_DATA);
            aclEntryPermissions.add(AclEntryPermission.READ_NAMED_ATTRS);
            aclEntryPermissions.add(AclEntryPermission.READ_ATTRIBUTES);
        } else {
            aclEntryPermissions.remove(AclEntryPermission.READ_DATA);
            aclEntryPermissions.remove(AclEntryPermission.READ_NAMED_ATTRS);
            aclEntryPermissions.remove(AclEntryPermission.READ_ATTRIBUTES);
        }

        if (simpleFilePermissions.isWrite()) {
            aclEntryPermissions.add(AclEntryPermission.WRITE_DATA);
            aclEntryPermissions.add(AclEntryPermission.WRITE_NAMED_ATTRS);
            aclEntryPermissions.add(AclEntryPermission.WRITE_ATTRIBUTES);
            aclEntryPermissions.add(AclEntryPermission.APPEND_DATA);
            aclEntryPermissions.add(AclEntryPermission.DELETE);
            aclEntryPermissions.add(AclEntryPermission.SYNCHRONIZE);
        } else {
            aclEntryPermissions.remove(AclEntryPermission.WRITE_DATA);
            aclEntryPermissions.remove(AclEntryPermission.WRITE_NAMED_ATTRS);
            aclEntryPermissions.remove(AclEntryPermission.WRITE_ATTRIBUTES);
            aclEntryPermissions.remove(AclEntryPermission.APPEND_DATA);
            aclEntryPermissions.remove(AclEntryPermission.DELETE);
            aclEntryPermissions.remove(AclEntryPermission.SYNCHRONIZE);
        }

        if (simpleFilePermissions.isExecute()) {
            aclEntryPermissions.add(AclEntryPermission.EXECUTE);
        } else {
            aclEntryPermissions.remove(AclEntryPermission.EXECUTE);
        }

        return aclEntryPermissions;
    }

    /**
     * Set file permissions for POSIX file system. Unix/Linux/Mac.
     *
     * @param path a directory or file
     * @param simpleFilePermissions a builder-like instance that defines generally supported read, write, and execute permissions
     *
     * @throws IOException if the permissions could not be set
     */
    private static void setPosixFileOwnerPermissions(Path path, SimpleFilePermissions simpleFilePermissions) throws IOException {
        // The whole permission set is replaced, so group and others get nothing. For example, read
        // plus write yields rw------- (0600), and all three flags false yields 0000.
        Set<PosixFilePermission> permissions = new HashSet<>();
        if (simpleFilePermissions.isRead()) {
            permissions.add(PosixFilePermission.OWNER_READ);
        }
        if (simpleFilePermissions.isWrite()) {
            permissions.add(PosixFilePermission.OWNER_WRITE);
        }
        if (simpleFilePermissions.isExecute()) {
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
        }
        Files.setPosixFilePermissions(path, permissions);
    }
}
