package com.renrilin.os.file;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.jna.mac.MacFileTypeUtility;
import com.renrilin.jna.types.Stat;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.MacOfflineFileUtility;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.os.win.metadata.WindowsOfflineFileUtility;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.Serializable;

/**
 * An object representation of file stats.
 */
public class FileStat implements Serializable {

    private static final long serialVersionUID = 6618806062914189932L;

    private static final Logger log = LoggerFactory.getLogger(FileStat.class);

    /**
     * Shared by every FileStat lookup; substituteFileUtilities replaces all three for every later
     * call.
     */
    private static MacOfflineFileUtility macOfflineFileUtility = new MacOfflineFileUtility();
    private static WindowsOfflineFileUtility windowsOfflineFileUtility = new WindowsOfflineFileUtility();
    private static FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * Codes are stored as a byte. isSpecialFile relies on FIFO through OFFLINE being the
     * contiguous range 5..9, and isValidType relies on -1..9, so a new code must extend these
     * ranges.
     */
    public interface Type {
        byte UNKNOWN = -1;
        byte FILE = 0;
        byte DIR = 1;
        byte WIN_NDS = 2;
        byte MAC_RSRC = 3;
        byte SYMLINK = 4;
        byte FIFO = 5;
        byte BLOCK_DEVICE = 6;
        byte CHAR_DEVICE = 7;
        byte SOCKET = 8;
        byte OFFLINE = 9;
    }

    private final File file;
    private final String safePath;
    private final boolean exists;
    private final byte fileType;
    private final long length;
    private final long lastModified;
    private final long lastAccess;
    private final long created;

    private FileStat(File file, String safePath, boolean exists, byte fileType, long length, long lastModified,
        long lastAccess, long created) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = fileType;
        this.length = length;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.created = created;

    }

    /**
     * Used only for a missing file. The type is 0, which is Type.FILE rather than UNKNOWN, and
     * length and all times are 0.
     */
    private FileStat(File file, String safePath, boolean exists) {
        this.file = file;
        this.safePath = safePath;
        this.exists = exists;
        this.fileType = 0;
        this.length = 0;
        this.lastModified = 0;
        this.lastAccess = 0;
        this.created = 0;
    }

    /**
     * Substitutes the underlying file utilities used by file stats, so that tests can run without the native
     * libraries.
     * 
     * @param macTestDouble
     *            substitutes the underlying mac offline file utility
     * @param windowsTestDouble
     *            substitutes the underlying windows offline file utility
     * @param fileUtilityServiceDouble
     *            substitutes the underlying file utility service
     */
    public static void substituteFileUtilities(MacOfflineFileUtility macTestDouble,
        WindowsOfflineFileUtility windowsTestDouble, FileUtilityService fileUtilityServiceDouble) {

        macOfflineFileUtility = macTestDouble;
        windowsOfflineFileUtility = windowsTestDouble;
        fileUtilityService = fileUtilityServiceDouble;
    }

    public File getFile() {
        return file;
    }

    public String getSafePath() {
        return safePath;
    }

    public Path getPath() {
        // The directory flag comes only from fileType, so a symlink or offline directory yields a
        // non-directory Path.
        return new Path(safePath, isDirectory());
    }

    public boolean exists() {
        return exists;
    }

    /**
     * Retrieve the extended file type
     * 
     * @return extended file type or Type.UNKNOWN if the type is unknown
     */
    public byte getFileType() {
        return fileType;
    }

    public long length() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public long lastAccess() {
        return lastAccess;
    }

    public long created() {
        return created;
    }

    public boolean isFile() {
        return isFile(fileType);
    }

    public boolean isDirectory() {
        return isDirectory(fileType);
    }

    public boolean isSymlink() {
        return isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return isResourceFile(fileType);
    }

    /**
     * first-in-first-out special file
     * 
     * @return {@code true} if this file is a fifo file
     */
    public boolean isFIFO() {
        return isFIFO(fileType);
    }

    /**
     * block device
     * 
     * @return {@code true} if this file refers to a block device
     */
    public boolean isBlockDevice() {
        return isBlockDevice(fileType);
    }

    /**
     * character device
     * 
     * @return {@code true} if this file refers to a character device
     */
    public boolean isCharacterDevice() {
        return isCharacterDevice(fileType);
    }

    /**
     * socket
     * 
     * @return {@code true} if this file refers to a socket
     */
    public boolean isSocket() {
        return isSocket(fileType);
    }

    /**
     * @return {@code true} if this file is a system defined off-line file
     */
    public boolean isOfflineFile() {
        return isOfflineFile(fileType);
    }

    /**
     * Prints the raw type code, e.g. 1 for a directory.
     */
    @Override
    public String toString() {
        StringBuffer buffer =
            new StringBuffer().append("FileStat[").append(safePath).append(", exists = ").append(exists)
                .append(", fileType = ").append(fileType).append(", length = ").append(length).append(
                    ", lastModified = ").append(lastModified).append(", lastAccess = ").append(lastAccess).append(
                    ", created = ").append(created).append("]");

        return buffer.toString();
    }

    /**
     * Get a file stat of a filename
     * 
     * @param path path to get the stat for
     * @return the stat, it may not exist
     */
    public static final FileStat getFileStat(String path) {
        return getFileStat(new File(path));
    }

    /**
     * Retrieve extended File Stat information for the specified file.
     * 
     * @param file The file for which a stat is being constructed.
     * @return The File Stat.
     */
    public static FileStat getFileStat(File file) {
        return getFileStat(file, Type.UNKNOWN);
    }

    /**
     * Retrieve extended File Stat information for the specified file.
     * 
     * @param file The file for which a stat is being constructed.
     * @param fileType the file type, this overrides the file discovery
     * @return The File Stat.
     */
    public static FileStat getFileStat(File file, byte fileType) {
        // lstat reports on a symlink itself rather than its target. A fileType other than UNKNOWN
        // skips all detection and is trusted as given.
        String safePath = fileUtilityService.getSafePath(file, SystemProperties.getOs());
        boolean windows = SystemProperties.isOs(Os.Windows);
        // Call the native version using the JNA interface to stat...
        if (!windows) {
            Stat stat = fileUtilityService.lstat(file);
            if (stat != null) {

                // On Macintosh, st_mode is never consulted: the type comes from the offline check
                // or the native lookup.
                if (fileType == Type.UNKNOWN) {
                    // Resource forks
                    if (file instanceof ResourceForkFile) {
                        fileType = Type.MAC_RSRC;
                    } else if (SystemProperties.isOs(Os.Macintosh)) {
                        // Mac offline file stub
                        String absolutePath = file.getAbsolutePath();
                        boolean isOfflineFileStub = macOfflineFileUtility.isOfflineFile(absolutePath);
                        if (isOfflineFileStub) {
                            log.trace("Detected offline file stub at path={}", absolutePath);
                            fileType = Type.OFFLINE;
                        } else {
                            // Mac native file type lookup
                            fileType = MacFileTypeUtility.c42_incomplete_file_type_for_path(absolutePath);
                        }
                    } else {
                        // file type bits of st_mode
                        int type = stat.getMode() & 0xf000;
                        switch (type) {
                            case 4096:
                                fileType = Type.FIFO;
                                break;
                            case 8192:
                                fileType = Type.CHAR_DEVICE;
                                break;
                            case 16384:
                                fileType = Type.DIR;
                                break;
                            case 24576:
                                fileType = Type.BLOCK_DEVICE;
                                break;
                            case 32768:
                                fileType = Type.FILE;
                                break;
                            case 40960:
                                fileType = Type.SYMLINK;
                                break;
                            case 49152:
                                fileType = Type.SOCKET;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // only regular files and resource files report a length
                long length = ((fileType == Type.FILE) || isResourceFile(fileType)) ? stat.getSize() : 0L;
                long lastModified = stat.getMtime().getTime();
                long lastAccess = stat.getAtime().getTime();
                // On POSIX, st_ctime is the status-change time; it fills the created field here.
                long created = stat.getCtime().getTime();

                return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
            }
        }
        // do it the SLOW way if on windows or lstat fails
        if (!file.exists()) {
            return new FileStat(file, safePath, false);
        }
        return getFromFile(file, safePath, fileType);
    }

    /**
     * Retrieve File Stat information for the specified file using java.io.File.
     */
    private static FileStat getFromFile(File file, String safePath, byte fileType) {
        // A caller-supplied type is kept, so the filesystem is not queried for it.
        if (fileType == Type.UNKNOWN) {
            fileType = getFileType(file);
        }
        long length = (fileType == Type.FILE) || isResourceFile(fileType) ? file.length() : 0L;
        long lastModified = file.lastModified();
        // Only negative values are replaced. A 0 from File.lastModified, as for a missing or
        // unreadable file, passes through unchanged.
        if (lastModified < 0) {
            log.info("Unexpected negative timestamp. Using current time for lastModified. file={}", file);
            lastModified = Time.getNowInMillis();
        }
        // file.lastModified() is the best we can hope for
        long lastAccess = lastModified;
        long created = lastModified;
        return new FileStat(file, safePath, true, fileType, length, lastModified, lastAccess, created);
    }

    /**
     * Order sets precedence. A symlink is SYMLINK even if it is a stream or fork subclass, and the
     * two subclass checks run before any existence check. An offline file wins over DIR.
     */
    public static byte getFileType(File file) {
        if (isSymlink(file)) {
            return Type.SYMLINK;
        } else if (file instanceof NamedStreamFile) {
            return Type.WIN_NDS;
        } else if (file instanceof ResourceForkFile) {
            return Type.MAC_RSRC;
        } else if (!fileUtilityService.exists(file)) {
            // A missing file is reported as a plain file.
            return Type.FILE;
        } else {
            boolean isDir = fileUtilityService.isDirectory(file);

            // The Mac offline check runs only for non-directories; the Windows check receives
            // isDir and runs for both.
            if ((!isDir && macOfflineFileUtility.isOfflineFile(file.getAbsolutePath()))
                || windowsOfflineFileUtility.isOfflineFile(file, isDir)) {
                return Type.OFFLINE;
            } else if (isDir) {
                return Type.DIR;
            } else {
                return Type.FILE;
            }
        }
    }

    public static boolean isSymlink(File file) {
        // Always false on Windows
        if (SystemProperties.isOs(Os.Windows)) {
            return false;
        }

        return fileUtilityService.isSymlink(file);
    }

    // File type utilities.
    public static boolean isFile(byte fileType) {
        return fileType == Type.FILE;
    }

    public static boolean isDirectory(byte fileType) {
        return fileType == Type.DIR;
    }

    public static boolean isSymlink(byte fileType) {
        return fileType == Type.SYMLINK;
    }

    /**
     * Covers both Windows named data streams and Mac resource forks; only these and FILE report a
     * length.
     */
    public static boolean isResourceFile(byte fileType) {
        return (fileType == Type.WIN_NDS) || (fileType == Type.MAC_RSRC);
    }

    /**
     * True for 5..9: FIFO, block and char devices, socket and OFFLINE. SYMLINK (4) is not special.
     */
    public static boolean isSpecialFile(byte fileType) {
        return fileType >= Type.FIFO && fileType <= Type.OFFLINE;
    }

    /**
     * first-in-first-out special file
     * 
     * @return {@code true} if this file is a fifo file
     */
    public static boolean isFIFO(byte fileType) {
        return fileType == Type.FIFO;
    }

    /**
     * @return {@code true} if this file refers to a device of any type
     */
    public static boolean isDevice(byte fileType) {
        return isBlockDevice(fileType) || isCharacterDevice(fileType);
    }

    /**
     * block device
     * 
     * @return {@code true} if this file refers to a block device
     */
    public static boolean isBlockDevice(byte fileType) {
        return fileType == Type.BLOCK_DEVICE;
    }

    /**
     * character device
     * 
     * @return {@code true} if this file refers to a character device
     */
    public static boolean isCharacterDevice(byte fileType) {
        return fileType == Type.CHAR_DEVICE;
    }

    /**
     * socket
     * 
     * @return {@code true} if this file refers to a socket
     */
    public static boolean isSocket(byte fileType) {
        return fileType == Type.SOCKET;
    }

    /**
     * @return {@code true} if this file is a system defined off-line file
     */
    public static boolean isOfflineFile(byte fileType) {
        return fileType == Type.OFFLINE;
    }

    /**
     * Check if the given value is in the list of valid file types.
     * 
     * @param fileType the file type to check.
     * @return {@code true} if the value is a valid file type
     */
    public static boolean isValidType(byte fileType) {
        // Accepts -1..9 inclusive, so UNKNOWN counts as valid.
        return fileType >= Type.UNKNOWN && fileType <= Type.OFFLINE;
    }

    /**
     * Construct an appropriate File instance for the given Type.
     */
    public static File getFile(byte type, String path, long length) {
        // If the type is a Resource Fork (mac), or NDS (Win), return a
        // ResourceForkFile or NamedStreamFile, respectively.
        if (type == Type.WIN_NDS) {
            return new NamedStreamFile(path, length);
        } else if (type == Type.MAC_RSRC) {
            return new ResourceForkFile(path);
        }
        return new File(path);
    }
}
