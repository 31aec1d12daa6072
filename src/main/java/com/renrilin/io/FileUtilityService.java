/*
 * Gathers filesystem, checksum, compression, native stat and download operations behind one
 * instance, so callers can hold a FileUtilityService instead of calling statics. Most methods pass
 * straight through to static FileUtility methods, java.nio Files, java.io File or commons-io. The
 * rest compute checksums here, wrap native POSIX calls from PlatformFactory, or work out the path
 * of a file as its case is stored on disk. The only instance state is the IFileSystemData used for
 * case-sensitivity lookups. That lookup feeds the chain getNormalizedPath, getPathOnDisk,
 * isAnyComponentCaseInsensitive, then a Windows or Mac helper. The PlatformFactory wrappers turn a
 * native library that cannot load into null or false rather than an exception.
 */
package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.crypto.jce.Code42JceException;
import com.renrilin.io.mac.MacFileUtility;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShlObj;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.ws.rs.NotFoundException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Instance methods hold no lock and share only the final fileSystemData reference; the public
 * static constants can be read without creating an instance.
 */
@SuppressWarnings("unused")
public class FileUtilityService {

    private static final Logger log = LoggerFactory.getLogger(FileUtilityService.class);

    /**
     * The separator is the forward slash on every OS; each String constant is built from its
     * matching char so the two forms always agree.
     */
    public static final char SEP_CHAR = '/';
    public static final String SEP = SEP_CHAR + "";
    public static final char DOT_CHAR = '.';
    public static final String DOT = DOT_CHAR + "";
    public static final String COLON = ":";
    public static final char COLON_CHAR = ':';
    public static final char LOWER_A_CHAR = 'a';
    public static final String EMPTY = "";
    public static final String DRIVE = SEP + SEP; // For: //Macintosh HD/ format
    public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";

    /**
     * Each entry keeps its leading dot, for example ".app", and is all lower case.
     */
    public static final String[] MAC_BUNDLE_EXTENSIONS = {
        ".oo3",
        ".rtfd",
        ".app",
        ".pages",
        ".service",
        ".pkg",
        ".mpkg",
        ".bundle",
        ".component",
        ".kext",
        ".clr",
        ".slidesaver",
        ".key",
        ".graffle",
        ".bnz",
        ".svxsite",
    };

    /**
     * This is the same array object as FileUtility.WIN_BUNDLE_EXTENSIONS, not a copy, so writing
     * an element through either field shows through the other.
     */
    public static final String[] WIN_BUNDLE_EXTENSIONS = FileUtility.WIN_BUNDLE_EXTENSIONS;

    public static final String WINDOWS_SHORTCUT_EXT = ".lnk";

    /**
     * VOLUMES ends with a slash, so a prefix test matches "/Volumes/Data/x" but not the bare
     * string "/Volumes".
     */
    public static final String VOLUMES = "/Volumes/";
    public static final String ZIP_DIR_TERMINATOR = "/";

    public static final String POSIX_ROOT = "/";

    /**
     * Supplies the answers for isCaseSensitive and, through it, for every on-disk path lookup; it
     * is set once in a constructor and never replaced.
     */
    private final IFileSystemData fileSystemData;

    /**
     * Uses the default FileSystemData implementation for case-sensitivity answers.
     */
    public FileUtilityService() {
        fileSystemData = new FileSystemData();
    }

    /**
     * Accepts any IFileSystemData, such as a stub that returns fixed answers; a null argument is
     * not checked here and only fails at the first isCaseSensitive call.
     */
    public FileUtilityService(IFileSystemData fileSystemData) {
        this.fileSystemData = fileSystemData;
    }

    /**
     * Methods whose body is a single FileUtility call, like this one, add no checks of their own;
     * their results and failures come wholly from the FileUtility static of the same name.
     */
    public boolean ensurePath(String path) {
        return FileUtility.ensurePath(path);
    }

    public boolean ensureDir(String path) {
        return FileUtility.ensureDir(path);
    }

    public boolean ensurePath(java.io.File file) {
        return FileUtility.ensurePath(file);
    }

    public boolean ensurePath(java.io.File file, boolean useParentPermissions) {
        return FileUtility.ensurePath(file, useParentPermissions);
    }

    public boolean ensureDir(java.io.File dir) {
        return FileUtility.ensureDir(dir);
    }

    public boolean ensureDir(java.io.File dir, boolean useParentPermissions) {
        return FileUtility.ensureDir(dir, useParentPermissions);
    }

    public void ensureExists(java.io.File file, boolean dir) throws IOException {
        FileUtility.ensureExists(file, dir);
    }

    public boolean mkdirs(java.io.File file) {
        return FileUtility.mkdirs(file);
    }

    public boolean mkdirs(java.io.File file, boolean useParentPermissions) {
        return FileUtility.mkdirs(file, useParentPermissions);
    }

    public boolean mkdir(java.io.File file) {
        return FileUtility.mkdir(file);
    }

    public boolean move(java.io.File source, java.io.File target) {
        return FileUtility.move(source, target);
    }

    /**
     * Unlike move(File, File), which reports failure as false, this form throws IOException and
     * returns the target path on success; options such as REPLACE_EXISTING or ATOMIC_MOVE go to
     * Files.move as given.
     */
    public Path move(java.nio.file.Path source, java.nio.file.Path target, java.nio.file.CopyOption... options) throws IOException {
        return java.nio.file.Files.move(source, target, options);
    }

    public boolean isDirectory(java.io.File file) {
        return FileUtility.isDirectory(file);
    }

    public boolean isDirectoryEmpty(java.io.File file) {
        return FileUtility.isDirectoryEmpty(file);
    }

    public String getDirectoryName(String path) {
        return FileUtility.getDirectoryName(path);
    }


    /**
     * Files.exists returns false both when the path is absent and when existence cannot be
     * determined; passing NOFOLLOW_LINKS makes a dangling symbolic link count as existing.
     */
    public boolean exists(java.nio.file.Path deployPropertiesPath, java.nio.file.LinkOption... linkOptions) {
        return java.nio.file.Files.exists(deployPropertiesPath, linkOptions);
    }

    // ============================= FileStat Support ============================= //
    public FileStat getFileStat(java.io.File file) {
        return FileStat.getFileStat(file);
    }

    /**
     * File.exists follows symbolic links, so a link whose target is gone returns false here;
     * fileActuallyExists covers that case.
     */
    public boolean fileExists(java.io.File file) {
        return file.exists();
    }

    /**
     * A null file throws NullPointerException before the disk is touched; mkdirs returns false
     * when the directory already exists as well as on failure.
     */
    public boolean fileMkdirs(java.io.File file) {
        return Objects.requireNonNull(file).mkdirs();
    }

    /**
     * A dangling link fails File.exists because its target is followed, so the lstat-based
     * isSymlink is checked second to still report the link. On Windows isSymlink is always false,
     * so this reduces to file.exists().
     */
    public boolean fileActuallyExists(File file) {
        return file.exists() || isSymlink(file);
    }

    public boolean isLocked(java.io.File file) {
        return FileUtility.isLocked(file);
    }

    public boolean isLockedException(java.io.File file, final Throwable e) {
        return FileUtility.isLockedException(file, e);
    }

    public String getSafePath(java.io.File file, Os os) {
        return FileUtility.getSafePath(file, os);
    }

    public String fixSeparators(final String path) {
        return FileUtility.fixSeparators(path);
    }

    public int compareSafePaths(String p1, String p2) {
        return FileUtility.compareSafePaths(p1, p2);
    }


    public String replaceBackSlashes(String path) {
        return FileUtility.replaceBackSlashes(path);
    }

    public String fixSeparatorsToOs(String path, Os os) {
        return FileUtility.fixSeparatorsToOs(path, os);
    }

    public String replaceInvalidWindowsCharacters(String path) {
        return FileUtility.replaceInvalidWindowsCharacters(path);
    }

    public String nonAbsolute(String path) {
        return FileUtility.nonAbsolute(path);
    }

    public boolean isParent(java.io.File parentPath, java.io.File childPath) {
        return FileUtility.isParent(parentPath, childPath);
    }

    public boolean isParent(String parentPath, String childPath) {
        return FileUtility.isParent(parentPath, childPath);
    }

    public void copyFiles(java.io.File toDir, java.io.File... files) throws IOException {
        FileUtility.copyFiles(toDir, files);
    }

    public java.io.File copyFile(java.io.File orig, java.io.File copy) throws IOException {
        return FileUtility.copyFile(orig, copy);
    }

    public boolean isEmptyDirectory(java.io.File file) {
        return FileUtility.isEmptyDirectory(file);
    }

    public boolean deleteAll(java.io.File file) {
        return FileUtility.deleteAll(file);
    }

    public boolean deleteAll(java.io.File file, boolean removeDir) {
        return FileUtility.deleteAll(file, removeDir);
    }

    public boolean deleteAll(java.io.File file, boolean removeDirs, boolean removeTop) {
        return FileUtility.deleteAll(file, removeDirs, removeTop);
    }

    public int deleteFiles(java.io.File directory, String patternRegex) {
        return FileUtility.deleteFiles(directory, patternRegex);
    }

    /**
     * Hashes file content with SHA-256, but for a directory it hashes only the path string. Two
     * directories therefore get equal values exactly when their getPath text matches, whatever
     * they contain.
     */
    public SHA256Value generateSha256Checksum(File file) throws IOException {
        try {
            if (isDirectory(file)) {
                final MessageDigest sha = MessageDigest.getInstance("SHA-256");
                // getBytes() without a charset uses the platform default encoding, so a non-ASCII
                // directory path can hash differently on machines with different defaults.
                sha.update(file.getPath().getBytes());
                return new SHA256Value(sha.digest());
            } else {
                // The explicit check makes a missing file fail with FileNotFoundException naming
                // the path, before any digest is created.
                if (!file.exists()) {
                    throw new java.io.FileNotFoundException(file.toString());
                }

                final MessageDigest sha = MessageDigest.getInstance("SHA-256");
                try (FileInputStream in = new FileInputStream(file)) {
                    // The buffer size follows the file length clamped to 512..65536 bytes. An
                    // empty or 100-byte file reads into 512 bytes, a 10,000-byte file into 10,000,
                    // and a 5 MB file 65,536 bytes at a time. The upper clamp keeps the int cast
                    // below within range.
                    long buf_size = file.length();
                    if (buf_size < 512)
                        buf_size = 512;
                    if (buf_size > 65536)
                        buf_size = 65536;
                    final byte[] buf = new byte[(int) buf_size];
                    int size;
                    // The loop ends on -1, the end of the stream. Only the size bytes actually
                    // read go to the digest, so a short final read does not hash leftover buffer
                    // contents.
                    while ((size = in.read(buf)) != -1) {
                        sha.update(buf, 0, size);
                    }
                }
                return new SHA256Value(sha.digest());
            }
        } catch (NoSuchAlgorithmException e) {
            // A JVM without SHA-256 is reported through the crypto package's JCE exception type
            // rather than as NoSuchAlgorithmException.
            throw new Code42JceException(e);
        }
    }

    /**
     * Returns an MD5Value object from FileUtility, whereas generateMD5Checksum below returns the
     * MD5 as a hex string computed in this class.
     */
    public MD5Value generateFileChecksum(java.io.File file) throws IOException {
        return FileUtility.generateFileChecksum(file);
    }

    /**
     * Unlike the SHA-256 method, a missing algorithm reaches the caller as
     * NoSuchAlgorithmException. A fresh MessageDigest is made per call, so separate calls share no
     * digest state.
     */
    public String generateSHA1Checksum(File file) throws IOException, NoSuchAlgorithmException {
        return computeChecksum(file, MessageDigest.getInstance("SHA-1"));
    }

    public String generateMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
        return computeChecksum(file, MessageDigest.getInstance("MD5"));
    }

    /**
     * Streams the file through the given digest in 1024-byte reads and returns lowercase hex: 40
     * characters for SHA-1, 32 for MD5. Opening goes through newFileInputStream, so a missing file
     * or a directory throws FileNotFoundException.
     */
    private String computeChecksum(File file, MessageDigest digest) throws IOException {
        try (FileInputStream fileInputStream = newFileInputStream(file)) {
            byte[] buffer = new byte[1024];

            int len;
            // Testing >= 0 works like != -1 here, because read on a non-empty buffer returns at
            // least one byte or -1.
            while ((len = fileInputStream.read(buffer)) >= 0) {
                digest.update(buffer, 0, len);
            }

            return Hex.encodeHexString(digest.digest());
        }
    }

    public boolean verifyFileChecksum(File fileOne, File fileTwo) throws IOException {
        return FileUtility.verifyFileChecksum(fileOne, fileTwo);
    }

    public boolean verifyFileChecksum(final MD5Value checksum, final File file) throws IOException {
        return FileUtility.verifyFileChecksum(checksum, file);
    }

    public boolean verifyFileChecksum(final MD5Value checksumOne, final MD5Value checksumTwo) {
        return FileUtility.verifyFileChecksum(checksumOne, checksumTwo);
    }

    public java.io.File zip(java.io.File sFile) throws IOException {
        return FileUtility.zip(sFile);
    }


    public File zip(java.io.File sFile, IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFile, callback);
    }

    public java.io.File zip(java.io.File sFile, java.io.File archiveName, IZipCallBack callback)
        throws IOException {
        return FileUtility.zip(sFile, archiveName, callback);
    }


    public java.io.File zip(File sFile, File archiveName) throws IOException {
        return FileUtility.zip(sFile, archiveName);
    }

    public File zip(File[] sFiles, File archiveName) throws IOException {
        return FileUtility.zip(sFiles, archiveName);
    }

    public File zip(File[] sFiles, File archiveName, FileFilter filter, IZipCallBack callback) throws IOException {
        return FileUtility.zip(sFiles, archiveName, filter, callback);
    }

    public void unzip(java.io.File inputFile, java.io.File outputDir) throws IOException {
        FileUtility.unzip(inputFile, outputDir);
    }

    public java.io.File getDescendentPath(java.io.File directory, String relativePath)
        throws FileUtility.PathTraversalException {
        return FileUtility.getDescendentPath(directory, relativePath);
    }

    public void gzip(java.io.File inputFile, java.io.File outputFile) throws CompressionIOException {
        FileUtility.gzip(inputFile, outputFile);
    }

    public void gzip(java.io.File inputFile, java.io.File outputFile, Control control) throws CompressionIOException {
        FileUtility.gzip(inputFile, outputFile, control);
    }

    public void gunzip(java.io.File inputFile, java.io.File outputFile) throws CompressionIOException {
        FileUtility.gunzip(inputFile, outputFile);
    }

    public void gunzip(java.io.File inputFile, java.io.File outputFile, Control control) throws CompressionIOException {
        FileUtility.gunzip(inputFile, outputFile, control);
    }

    public String inject(String path, String str) {
        return FileUtility.inject(path, str);
    }

    public String prepend(java.io.File path, String str) {
        return FileUtility.prepend(path, str);
    }

    public void writeBytesParanoid(String path, byte[] bytesToWrite) throws IOException {
        FileUtility.writeBytesParanoid(path, bytesToWrite);
    }

    public int writeBytes(String path, byte[] bytesToWrite) throws IOException {
        return FileUtility.writeBytes(path, bytesToWrite);
    }

    public int writeBytes(String path, ByteBuffer bytesToWrite) throws IOException {
        return FileUtility.writeBytes(path, bytesToWrite);
    }

    public int writeBytesDurable(String path, byte[] bytesToWrite) throws IOException {
        return FileUtility.writeBytesDurable(path, bytesToWrite);
    }

    public int writeBytesDurable(String path, ByteBuffer bytesToWrite) throws IOException {
        return FileUtility.writeBytesDurable(path, bytesToWrite);
    }

    public <T> void writeLines(java.io.File file, Collection<T> lines) throws IOException {
        org.apache.commons.io.FileUtils.writeLines(file, lines);
    }

    public byte[] readBytes(String path) throws IOException {
        return FileUtility.readBytes(path);
    }

    public String readTextFile(String path) throws IOException {
        return FileUtility.readTextFile(path);
    }

    public String getFileContentsAsString(java.io.File fileToRead) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(fileToRead, "UTF-8");
    }

    public boolean isValidFilenameCharacter(char c, Os os) {
        return FileUtility.isValidFilenameCharacter(c, os);
    }

    public void log(java.io.File file) {
        FileUtility.log(file);
    }

    public String getVolumeName(String name) {
        return FileUtility.getVolumeName(name);
    }

    public String getMacVolumeName(String name) {
        return FileUtility.getMacVolumeName(name);
    }

    public String getMacRootVolumeName() {
        return FileUtility.getMacRootVolumeName();
    }

    public boolean isSafePathAVolume(String safePath) {
        return FileUtility.isSafePathAVolume(safePath);
    }

    public boolean isBundle(String path) {
        return FileUtility.isBundle(path);
    }

    public boolean isWindowsAbsolutePath(String path) {
        return FileUtility.isWindowsAbsolutePath(path);
    }

    public boolean isWindowsRoot(String safePath) {
        return FileUtility.isWindowsRoot(safePath);
    }

    public long calcDiskUsage(java.io.File file) {
        return FileUtility.calcDiskUsage(file);
    }

    public void logFiles(java.io.File file) {
        FileUtility.logFiles(file);
    }

    public java.io.File getNextFile(java.io.File file) {
        return FileUtility.getNextFile(file);
    }

    public Integer getNextSequence(java.io.File file) {
        return FileUtility.getNextSequence(file);
    }

    public boolean equals(String pathA, String pathB) {
        return FileUtility.equals(pathA, pathB);
    }

    public int compareTo(String pathA, String pathB) {
        return FileUtility.compareTo(pathA, pathB);
    }

    public boolean isSameVolume(java.io.File file1, java.io.File file2) throws IOException {
        return FileUtility.isSameVolume(file1, file2);
    }

    public boolean tagFolder(File folder, long id) throws IOException {
        return FileUtility.tagFolder(folder, id);
    }

    /**
     * Never returns a negative time: a negative lastModified is replaced by the current time. A
     * value of 0, which File.lastModified gives for a missing file or an I/O error, passes through
     * unchanged.
     */
    public long getScrubbedLastModified(java.io.File file) {
        long lastModified = file.lastModified();
        if (lastModified < 0) {
            boolean isWindows = SystemProperties.isOs(Os.Windows);
            boolean isDirectory = file.isDirectory();
            // getParent() is null only for a root such as C:\, so a Windows directory with no
            // parent is treated as a drive mount.
            boolean isFilesystemRoot = file.getParent() == null;

            // The expected Windows drive case logs at debug; any other negative value logs at info
            // with the file name.
            if (isWindows && isDirectory && isFilesystemRoot) {
                log.debug("Windows drive mount with negative timestamp detected, using current time for lastModified.");
            } else {
                log.info("Unexpected negative timestamp detected.  Using current time for lastModified. file={}", file);
            }
            lastModified = Time.getNowInMillis();
        }
        return lastModified;
    }

    public long lastModified(java.io.File file) {
        return file.lastModified();
    }

    public long length(java.io.File file) {
        return file.length();
    }

    public void setFileOwnerPermissions(Path path, FileUtility.SimpleFilePermissions simpleFilePermissions, boolean failIfUnable) {
        FileUtility.setFileOwnerPermissions(path, simpleFilePermissions, failIfUnable);
    }

    @Deprecated
    public Optional<String> getOwner(Path path) {
        FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(path, FileOwnerAttributeView.class);
        UserPrincipal userPrincipal;
        try {
            // Failures to read the owner, including a denied security check, are logged at debug
            // and turned into an empty Optional instead of being thrown.
            userPrincipal = ownerAttributeView.getOwner();
        } catch (IOException | SecurityException e) {
            log.debugWithTraceStack("Could not get owner for path {}. Message {}", e, path, e.toString());
            return Optional.empty();
        }

        // ofNullable means a principal with a null name also yields an empty Optional.
        return Optional.ofNullable(userPrincipal.getName());
    }

    @Deprecated
    public boolean setOwner(Path path, String userName) {
        try {
            // userName is resolved through the default file system's lookup service. An unknown
            // name fails there with UserPrincipalNotFoundException, an IOException, and so returns
            // false. A SecurityException is not caught here and propagates.
            FileOwnerAttributeView attributeView = Files.getFileAttributeView(path, FileOwnerAttributeView.class);
            FileSystem fs = FileSystems.getDefault();
            UserPrincipalLookupService upls = fs.getUserPrincipalLookupService();
            UserPrincipal newOwner = upls.lookupPrincipalByName(userName);
            attributeView.setOwner(newOwner);
            return true;
        } catch (IOException e) {
            log.debugWithTraceStack("Failed to set owner on path={} to user={}: ", e, path, userName);
            return false;
        }
    }

    /**
     * The answer comes only from the injected fileSystemData; nothing is cached in this class.
     */
    public boolean isCaseSensitive(com.renrilin.io.path.Path path) {
        return fileSystemData.isCaseSensitive(path);
    }

    /**
     * Returns true as soon as the path, or any parent reported by getSafeParentPath, is
     * case-insensitive. It returns false only when every level checked, up to the point where
     * getSafeParentPath returns null, is case-sensitive. For a sensitive path whose first parent
     * is insensitive, two lookups run and the result is true.
     */
    public boolean isAnyComponentCaseInsensitive(com.renrilin.io.path.Path path) {
        boolean isCaseSensitive = isCaseSensitive(path);

        String pathStr = com.renrilin.io.path.Path.getSafeParentPath(path.getSafePath());
        while (pathStr != null && isCaseSensitive) {
            // Parents are built as directory paths (second argument true), since every ancestor of
            // a path is a directory.
            isCaseSensitive = isCaseSensitive(new com.renrilin.io.path.Path(pathStr, true));
            pathStr = com.renrilin.io.path.Path.getSafeParentPath(pathStr);
        }
        return !isCaseSensitive;
    }

    // ============================= Custom Stat Methods, Does not follow symlinks  ============================= //

    public int getPermissions(int mode) {
        // Keeps the low 12 bits of st_mode, octal 07777: the rwx bits for owner, group and others
        // plus setuid, setgid and sticky. For mode 0100644, a regular file rw-r--r--, it returns
        // 0644.
        int notFileType = 0b0000111111111111;
        return (mode & notFileType);
    }

    private int getType(int mode) {
        // Keeps only the four file-type bits, octal 0170000 (POSIX S_IFMT); the predicates below
        // compare the result against the POSIX type values.
        int onlyFileType = 0b1111_0000_0000_0000;
        return (mode & onlyFileType);
    }

    public boolean isUserWritable(int mode) {
        // Tests owner write only, octal 0200: mode 0100644 gives true, 0100444 gives false. Group
        // and other write bits do not count.
        int onlyUserWrite = 0b010000000; // owner write bit (0200)
        return ((getPermissions(mode) & onlyUserWrite) != 0);
    }

    /**
     * Tells whether a filesystem component is a special file, does not follow symlinks
     *
     * @param file The file to check
     * @return True for sockets, block devices, character devices and FIFOs
     */
    public boolean isSpecialFile(File file) {
        // lstat examines the entry itself, so a symlink pointing at a FIFO is not special here; a
        // failed lstat yields false rather than an exception.
        Stat stat = lstat(file);
        return stat != null && isSpecialFile(stat.getMode());
    }

    /**
     * Compares the type field against octal 0140000, 060000, 020000 and 010000, the POSIX
     * S_IFSOCK, S_IFBLK, S_IFCHR and S_IFIFO values.
     */
    public boolean isSpecialFile(int mode) {
        int type = getType(mode);
        // Sockets, block devices, character devices and FIFOs
        return type == 0b1100_0000_0000_0000 || type == 0b0110_0000_0000_0000 || type == 0b0010_0000_0000_0000
            || type == 0b0001_0000_0000_0000;
    }

    public boolean isSymlink(File file) {
        // On Windows this returns false without any native call, so links are never reported
        // there.
        if (SystemProperties.isOs(Os.Windows))
            return false;

        // always check return value first
        Stat stat = lstat(file);
        // A null stat, from a failed lstat or a native library that cannot load, counts as not a
        // link.
        if (stat != null)
            return stat.isSymlink();
        else
            return false;
    }

    /**
     * The three type predicates here compare against octal 0100000 (regular file), 040000
     * (directory) and 0120000 (symbolic link). They are exact matches, so with a mode from lstat a
     * symlink to a directory answers isDirectory false and isSymlink true.
     */
    public boolean isRegularFile(int mode) {
        return getType(mode) == 0b1000_0000_0000_0000;
    }

    public boolean isDirectory(int mode) {
        return getType(mode) == 0b0100_0000_0000_0000;
    }

    public boolean isSymlink(int mode) {
        return getType(mode) == 0b1010_0000_0000_0000;
    }

    /**
     * Returns information about a filesystem component, does not follow symlinks
     *
     * @param file The file to access
     * @return Stat object, or null on failure
     */
    public Stat lstat(File file) {
        // requireNonNull turns a null platform into NullPointerException so both failure kinds
        // share the catch below. The path is made absolute against Java's user.dir before it
        // reaches native code.
        try {
            // getPlatform will throw a platform exception
            // if it can't load the shared library.
            return Objects.requireNonNull(PlatformFactory.getPlatform()).lstat(file.getAbsolutePath());
        } catch (PlatformException | NullPointerException exception) {
            // Every failure is logged only at trace and reported as null, so callers must check
            // for null before reading the mode.
            log.trace("Failed to lstat file={}", file);
            return null;
        }
    }

    /**
     * Returns statistics of the file system containing the given file
     *
     * @param file The file to access
     * @return Statvfs object, or null on failure
     */
    public Statvfs statvfs(File file) {
        // Same failure handling as lstat; the statistics describe the file system that holds the
        // path, not the file itself.
        try {
            // getPlatform will throw a platform exception
            // if it can't load the shared library.
            return Objects.requireNonNull(PlatformFactory.getPlatform()).statvfs(file.getAbsolutePath());
        } catch (PlatformException | NullPointerException exception) {
            log.trace("Failed to statvfs file={}", file);
            return null;
        }
    }

    /**
     * Changes ownership using numeric values. Follows symlinks. Not supported on Windows
     *
     * @param file The file to change owner on
     * @param uid  The new uid
     * @param gid  The new gid
     * @return True if owner changed. False on failure
     */
    public boolean chown(File file, long uid, long gid) {

        // uid and gid arrive as long and are narrowed to int for the native call.
        try {
            // getPlatform will throw a platform exception
            // if it can't load the shared library.
            int result = Objects.requireNonNull(PlatformFactory.getPlatform())
                .chown(file.getAbsolutePath(), (int) uid, (int) gid);
            // A result of 0 means success, as in POSIX; any other value is failure.
            if (result == 0)
                return true;
            else {
                // Failure is logged at warn only when the file exists, so chown on a vanished file
                // fails quietly; the logged error is JNA's last native error code.
                if (file.exists()) {
                    log.warn("Failed to chown file={} error={}", file, Native.getLastError());
                }
                return false;
            }
        } catch (PlatformException | NullPointerException exception) {
            log.trace("Failed to chown file={}", file);
            return false;
        }
    }

    /**
     * Changes ownership using numeric values of a file or link. Does not follow symlinks. Not supported on Windows
     *
     * @param file The file to change owner on
     * @param uid  The new uid
     * @param gid  The new gid
     * @return True if owner changed. False on failure
     */
    public boolean lchown(File file, long uid, long gid) {
        try {
            // getPlatform will throw a platform exception
            // if it can't load the shared library.
            int result = Objects.requireNonNull(PlatformFactory.getPlatform())
                .lchown(file.getAbsolutePath(), (int) uid, (int) gid);
            if (result == 0)
                return true;
            else {
                // The flow matches chown, except lchown acts on a link itself. file.exists()
                // follows the link, so a failed lchown on a dangling link is not logged at warn.
                if (file.exists()) {
                    log.warn("Failed to lchown file={} error={}", file, Native.getLastError());
                }
                return false;
            }
        } catch (PlatformException | NullPointerException exception) {
            log.trace("Failed to lchown file={}", file);
            return false;
        }
    }

    /**
     * Changes permission on a file or directory. Not supported on Windows
     *
     * @param file The file to change permissions on
     * @param mode Octal number of access (e.g. 0777, 0755, etc)
     * @return True if permissions changed. False on failure
     */
    public boolean chmod(File file, int mode) {
        // mode is passed as given, so callers must supply octal literals such as 0755; a decimal
        // 755 is octal 01363 and would set different bits.
        try {
            // getPlatform will throw a platform exception
            // if it can't load the shared library.
            int result = Objects.requireNonNull(PlatformFactory.getPlatform()).chmod(file.getAbsolutePath(), mode);
            if (result == 0)
                return true;
            else {
                if (file.exists()) {
                    log.warn("Failed to chmod file={} error={}", file, Native.getLastError());
                }
                return false;
            }
        } catch (PlatformException | NullPointerException exception) {
            log.trace("Failed to chmod file={}", file);
            return false;
        }
    }

    public String readlink(File file) {
        try {
            String result = Objects.requireNonNull(PlatformFactory.getPlatform()).readlink(file.getAbsolutePath());
            // A null result means failure. It is logged at warn only when the path exists, and
            // File.exists follows links, so failure on a dangling link stays silent.
            if (result == null && file.exists()) {
                log.warn("Failed to call readlink() for file={} error={}", file, Native.getLastError());
            }
            return result;
        } catch (PlatformException | NullPointerException exception) {
            log.trace("Failed to readlink file={}", file);
            return null;
        }
    }

    public boolean symlink(String actualFilePath, String softLinkPath) {
        try {
            // The link is created at softLinkPath and refers to actualFilePath. A non-zero native
            // result becomes false with nothing logged; only a platform failure reaches the trace
            // log.
            int result = Objects.requireNonNull(PlatformFactory.getPlatform()).symlink(actualFilePath, softLinkPath);
            return result == 0;
        } catch (PlatformException | NullPointerException exception) {
            log.trace("Failed to create symlink. source={}, target={}", actualFilePath, softLinkPath);
            return false;
        }
    }

    public boolean symlinkExists(File linkFile) {
        // True for any entry that lstat can read, whether a link or not, including a link whose
        // target is gone; false also when the native library is unavailable.
        return lstat(linkFile) != null;
    }

    public boolean unlink(String softLinkPath) {
        try {
            // A non-zero native result becomes false with no log; only platform failures are
            // logged at trace.
            int result = Objects.requireNonNull(PlatformFactory.getPlatform()).unlink(softLinkPath);
            return result == 0;
        } catch (PlatformException | NullPointerException exception) {
            log.trace("Failed to remove symlink. path={}", softLinkPath);
            return false;
        }
    }

    /**
     * @deprecated Use getNormalizedPath with isDirectory argument
     */
    @Deprecated
    public String getNormalizedPath(File file) {
        // The deprecated form asks the disk whether the file is a directory and uses
        // canonical-composition matching. It then NFC-normalises, so an "e" followed by a
        // combining accent comes back as one precomposed character.
        return Normalizer.normalize(getPathOnDisk(file), Normalizer.Form.NFC);
    }

    public String getNormalizedPath(File file, boolean isDirectory) {
        // Passes matchCanonicalComposition false to the lookup; the NFC pass afterwards still
        // yields composed text.
        return Normalizer.normalize(getPathOnDisk(file, isDirectory, false), Normalizer.Form.NFC);
    }

    /**
     * @deprecated Use getPathOnDisk with isDirectory argument
     */
    @Deprecated
    public String getPathOnDisk(File file) {
        Objects.requireNonNull(file);
        // The null check comes first so a null file fails before isDirectory touches the disk.
        boolean isDirectory = isDirectory(file);
        return getPathOnDisk(file, isDirectory);
    }

    public String getPathOnDisk(File file, boolean isDirectory) {
        // Defaults matchCanonicalComposition to true.
        return getPathOnDisk(file, isDirectory, true);
    }

    /**
     * Returns an absolute path that may have corrected case. Correction is tried only when the
     * file exists and some component of its path is on a case-insensitive file system. Otherwise,
     * and on Linux or Other even then, the plain absolute path comes back, so a missing file keeps
     * the casing as typed.
     */
    public String getPathOnDisk(File file, boolean isDirectory, boolean matchCanonicalComposition) {
        Objects.requireNonNull(file);
        if (file.exists() && isAnyComponentCaseInsensitive(new com.renrilin.io.path.Path(file.getPath(), isDirectory))) {
            switch (SystemProperties.getOs()) {
                case Linux:
                case Other:
                    return file.getAbsolutePath();

                case Windows:
                    return getPathOnDiskForWindows(file);

                case Macintosh:
                    return getPathOnDiskForMac(file, matchCanonicalComposition);

                default:
                    // An Os value not listed above raises UnsupportedOperationException instead of
                    // quietly returning a path.
                    throw new UnsupportedOperationException("Unhandled operating system=" + SystemProperties.getOsName());
            }
        } else {
            return file.getAbsolutePath();
        }
    }

    private String getPathOnDiskForMac(File file, boolean matchCanonicalComposition) {
        // The native helper returns a pointer to a native string, or null on failure; null falls
        // back to the absolute path.
        Pointer success = MacFileUtility.INSTANCE
            .c42_case_stored_on_disk_for_path_and_composition(file.getAbsolutePath(), matchCanonicalComposition);
        String correctedPath;
        if (success == null) {
            log.debug("Failed to get path on disk for {}", file.getAbsolutePath());
            correctedPath = file.getAbsolutePath();
        }
        else {
            try {
                // The string is copied into Java before the finally block frees the native buffer;
                // freeing in finally also covers getString throwing.
                correctedPath = success.getString(0);
            } finally {
                MacFileUtility.INSTANCE.free(success);
            }
        }
        return correctedPath;
    }

    private String getPathOnDiskForWindows(File file) {
        String path = null;
        Objects.requireNonNull(file);
        // If reached on another OS, the guard logs at warn and returns the absolute path
        // unchanged.
        if (!SystemProperties.getOs().equals(Os.Windows)) {
            log.warn("getPathOnDiskForWindows called when not on Windows");
            path = file.getAbsolutePath();
            return path;
        }
        if (file.exists()) {
            try {
                // toRealPath returns the path with the casing stored on disk; NOFOLLOW_LINKS keeps
                // a symlink's own name rather than replacing it with its target.
                Path realPath = file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS);
                path = realPath.toString();
            } catch (IOException e) {
                // An IOException leaves path null, and the absolute path is used below.
                log.debug("Unable to fetch case on disk for file: {}", e, file);
            } catch (InvalidPathException e) {
                // A name the NIO path parser rejects is retried as a possible alternate data
                // stream path.
                path = getForkCaseOnDisk(file);
            }
        }
        if (path == null) {
            path = file.getAbsolutePath();
        }
        return path;
    }

    private String getForkCaseOnDisk(File file) {
        return getForkCaseOnDisk(file, SystemProperties.getOs());
    }

    private String getForkCaseOnDisk(File file, Os os) {
        String path = null;
        Objects.requireNonNull(file);
        // Off Windows, the absolute path is returned without any parsing.
        if (!SystemProperties.getOs().equals(Os.Windows)) {
            path = file.getAbsolutePath();
            return path;
        }
        try {
            String forkPath = file.toString();
            // Only a path with exactly two colons, a drive colon plus a stream colon, is rebuilt.
            // "C:\Dir\File.txt:notes" splits at the last colon into "C:\Dir\File.txt" and
            // ":notes". The first part gets its case from toRealPath and the suffix is appended as
            // given. Any other colon count returns null, and the caller falls back to the absolute
            // path.
            if (StringUtils.countMatches(forkPath, COLON) == 2) {
                int forkStartIndex = forkPath.lastIndexOf(COLON_CHAR);
                String regularFilePath = forkPath.substring(0, forkStartIndex);
                String forkPathComponent = forkPath.substring(forkStartIndex);
                log.debug(
                        "Attempting to determine path for alternate data stream for file={}  Derived regular file path={}, forkPathComponent={}",
                        file, regularFilePath, forkPathComponent);
                Path realPathForFile = Paths.get(regularFilePath).toRealPath(LinkOption.NOFOLLOW_LINKS);
                path = realPathForFile.toString().concat(forkPathComponent);
                log.debug("Properly cased recontructed path={}", path);
            }
        } catch (java.io.IOException | InvalidPathException exception) {
            // A failure logs at warn and returns null, so the caller again uses the absolute path.
            log.warn("Failed to determine case on disk for possible alternate data stream={}", exception, file);
        }
        return path;
    }


    public boolean isAlternateDataStream(File file) {
        if (!SystemProperties.getOs().equals(Os.Windows)) {
            return false;
        }
        // Only the last name component is examined, so "file.txt:notes" counts while a drive
        // prefix such as "C:" in the parent does not; a name with two colons returns false.
        return StringUtils.countMatches(file.getName(), COLON) == 1;
    }

    public Properties loadProperties(Path path) throws IOException {
        // Properties.load(InputStream) decodes as ISO 8859-1 with backslash escapes; the stream is
        // closed on both success and failure.
        try (InputStream stream = Files.newInputStream(path)) {
            Properties props = new Properties();
            props.load(stream);
            return props;
        }
    }

    public Path walkFileTree(Path start, FileVisitor<? super Path> visitor) throws IOException {
        return Files.walkFileTree(start, visitor);
    }

    public <A extends BasicFileAttributes> A readAttributes(Path path,
                                                            Class<A> type,
                                                            LinkOption... options) throws IOException {
        return Files.readAttributes(path, type, options);
    }

    public Stream<String> lines(Path path) throws IOException {
        // Files.lines reads lazily and keeps the file open until the returned stream is closed, so
        // callers should close it; lines are decoded as UTF-8.
        return Files.lines(path);
    }

    public boolean exists(Path path) {
        return Files.exists(path);
    }

    public boolean exists(File file) {
        return file.exists();
    }

    public boolean isReadable(Path path) {
        return Files.isReadable(path);
    }

    public File newFile(String pathname) {
        return new File(pathname);
    }

    public File newFile(String parent, String child) {
        return new File(parent, child);
    }

    public Path write(Path path, byte[] bytes, OpenOption... options) throws IOException {
        return Files.write(path, bytes, options);
    }

    public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public FileInputStream newFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public InputStream newInputStream(final Path path, final StandardOpenOption options) throws IOException {
        // The returned stream owns the channel, so closing it closes the FileChannel; only one
        // open option can be passed.
        return Channels.newInputStream(FileChannel.open(path, options));
    }

    public String getWindowsStartMenuDirectory() {
        char[] pathChars = new char[260]; // MAX_PATH
        // CSIDL_COMMON_PROGRAMS is the all-users Start Menu Programs folder; SHGFP_TYPE_CURRENT
        // asks for its current location, not its default one.
        Shell32.INSTANCE.SHGetFolderPath(null, ShlObj.CSIDL_COMMON_PROGRAMS, null, ShlObj.SHGFP_TYPE_CURRENT,
                pathChars);
        // Native.toString stops at the first NUL, dropping the unused tail of the 260-char buffer.
        return Native.toString(pathChars);
    }

    /**
     * Depth-first search in which each entry's name is compared before descending into it, so a
     * directory named targetFile is itself returned. Among siblings, the first match in listFiles
     * order wins, and the platform does not define that order. A non-directory, or a directory
     * whose listFiles returns null, yields empty.
     */
    public Optional<Path> recursiveFind(final File parentDir, final String targetFile) {
        if (!isDirectory(parentDir)) {
            return Optional.empty();
        }
        final java.io.File[] filesInDir = parentDir.listFiles();
        if (filesInDir != null) {
            for (final java.io.File file : filesInDir) {
                if (file.getName().equals(targetFile)) {
                    return Optional.of(Paths.get(file.getPath()));
                }
                // Recursing on a plain file returns empty at once through the isDirectory check
                // above.
                final Optional<Path> path = recursiveFind(file, targetFile);
                if (path.isPresent()) {
                    return path;
                }
            }
        }
        return Optional.empty();
    }


    /**
     * Writes the whole list as one Java-serialized object, so every element must be Serializable
     * or NotSerializableException is thrown; an existing file is overwritten, and readFile reads
     * the object back.
     */
    public <T> void writeListToFile(Path path, List<T> list) throws IOException {
        try (
            FileOutputStream fos = newFileOutputStream(path.toFile());
            ObjectOutputStream oos = new ObjectOutputStream(fos)
        ) {
            oos.writeObject(list);
        }
    }

    public <T> T readFile(Path path) throws ClassNotFoundException, IOException {
        try (
            FileInputStream fis = new FileInputStream(path.toFile());
            ObjectInputStream ois = new ObjectInputStream(fis)
        ) {
            // The cast is unchecked: the real type is checked only where the caller assigns the
            // result, so a mismatch shows up there as ClassCastException.
            T fileContent = (T) ois.readObject();
            return fileContent;
        }
    }

    public Collection<File> getSubDirectories(File parentDirectory) {
        final File[] subDirectories = parentDirectory.listFiles(File::isDirectory);

        // A non-empty result is a fixed-size list backed by the array, so add or remove throws on
        // it. A null from listFiles (not a directory, or an I/O error) gives an empty, mutable
        // ArrayList.
        return (subDirectories != null) ? Arrays.asList(subDirectories) : new ArrayList<File>();
    }

    public File[] listFiles(File baseDir, FileFilter filter) {
        // May return null when baseDir is not a directory or cannot be listed, unlike
        // getSubDirectories.
        return baseDir.listFiles(filter);
    }

    public boolean fileCanRead(File baseDir) {
        Objects.requireNonNull(baseDir);
        return baseDir.canRead();
    }

    public Path createTempDirectory(final String prefix) throws IOException {
        // The directory is made in the default temp location and is not removed automatically.
        return Files.createTempDirectory(prefix);
    }

    public File createTempFile(final String prefix, final String suffix) throws IOException {
        // File.createTempFile rejects a prefix shorter than three characters with
        // IllegalArgumentException; the file lives in the default temp directory until deleted.
        return File.createTempFile(prefix, suffix);
    }

    public void forceDelete(final File file) throws IOException {
        // forceDelete removes directories recursively and throws if the file does not exist or
        // cannot be deleted.
        FileUtils.forceDelete(file);
    }

    /**
     * Verifies with a HEAD request that a file exists at the given {@link URL}.
     *
     * @throws NotFoundException If the response code is not 200
     */
    public void verifyFileExistsAtURL(final URL url) throws IOException, NotFoundException {
        // The url must be http or https, since the opened connection is cast to HttpURLConnection;
        // HEAD fetches only the status and headers.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        // Any status other than 200, even another 2xx such as 204, throws NotFoundException.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            log.debug("Received response code {} while attempting to verify file exists at url {}", connection.getResponseCode(), url);
            throw new NotFoundException(String.format("No file found at URL: %s, Response Code: %d", url, connection.getResponseCode()));
        }
    }

    public java.io.File copyURLToFile(final URL url) throws IOException {
        // This connection only supplies its URL; no request is sent on it, because
        // FileUtils.copyURLToFile opens its own connection.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The download goes to a new temp file with prefix "client" and suffix ".manifest"; this
        // method never deletes it, so the caller owns it.
        final java.io.File tempFile = createTempFile("client", ".manifest");
        // Both timeouts are 60,000 ms, one minute: one for connecting and one for each read.
        final int connectionTimeout = Long.valueOf(60000L).intValue();
        final int readTimeout = Long.valueOf(60000L).intValue();

        log.debug("Downloading {} to {} ...", url.toString(), tempFile);

        final Stopwatch st = new Stopwatch();
        org.apache.commons.io.FileUtils.copyURLToFile(
                connection.getURL(),
                tempFile,
                connectionTimeout,
                readTimeout
        );
        // Logs the elapsed milliseconds from the stopwatch and the downloaded file's length in
        // bytes.
        log.debug("Done downloading - time(ms)={}: {} to {} ({})", st.stop(), url.toString(), tempFile, tempFile.length());

        return tempFile;
    }

}
