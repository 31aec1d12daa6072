package com.renrilin.jna.inotify;

import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.libc.LinuxLibc;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.linux.ErrNo;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;

/**
 * Provides a wrapper for the Linux inotify subsystem.
 * <p>
 * Error handling strategy: most error conditions from native calls are handled by logging a message and returning
 * some false/null/"unknown" value rather than throwing.  Only {@link #start()} and {@link #restart()} throw, when
 * the inotify instance cannot be initialized.
 */
public class InotifyManager {
    private static final Logger log = LoggerFactory.getLogger(InotifyManager.class);

    /**
     * Two-way map from watched directory (File) to its watch descriptor (Integer). TreeBidiMap
     * needs both sides to be Comparable, which File and Integer are.
     */
    private final BidiMap watches = new TreeBidiMap();
    /**
     * The write lock guards fd and watches while they change. startedFlag is read before locking
     * as a cheap early exit.
     */
    private final ReadWriteLock locks = new ReentrantReadWriteLock();
    /**
     * The {@link com.renrilin.jna.LinuxPlatform}, providing us access to native calls
     */
    private final LinuxPlatform platform;
    /**
     * The fd returned by the {@code inotify_init1()} call
     */
    private int fd;
    /**
     * Flag indicating started/not started status
     */
    private final AtomicBoolean startedFlag = new AtomicBoolean(false);
    /**
     * The size of the buffer we'll read while draining events
     */
    private static final int BUFFER_SIZE = 2168;
    /**
     * Shared unsync buffer, to minimize object creation for high-frequency events
     */
    private final Memory buff;
    /**
     * Logical or of the modify, attrib, moved from, moved to, create, delete and delete self events.
     */
    private static final int EVENT_MASK = 1990;
    /**
     * Regex pattern for matching kernel/glibc version strings
     */
    private static final Pattern dottedNumberPattern = Pattern.compile("([\\d\\.]+).*");

    /**
     * Creates an unstarted instance
     *
     * @throws NullPointerException if the linux platform is not available
     */
    public InotifyManager() {
        // Fails fast if the factory yields no Linux platform.
        this.platform = Objects.requireNonNull(PlatformFactory.getLinuxPlatform());
        this.buff = new Memory(BUFFER_SIZE);
    }

    /**
     * Takes the platform and buffer directly. The buffer must hold at least BUFFER_SIZE bytes,
     * because every read asks for that many.
     */
    InotifyManager(LinuxPlatform platform, Memory memory) {
        this.platform = platform;
        this.buff = memory;
    }

    /**
     * Reports the glibc version
     * <p>
     * If the version can't be extracted, the string "unknown" is returned.  In order to determine whether this implementation
     * is supported, the client should call {@link com.renrilin.jna.inotify.InotifyManager#isSupportedPlatform()}.
     *
     * @return glibc version, e.g. "2.11.1"
     */
    public String getGlibcVersion() {
        try {
            return platform.getGlibcVersion();
        } catch (PlatformException pe) {
            log.info("Problem extracting glibc version", pe);
        }

        return "unknown";
    }

    /**
     * Reports the kernel version.
     * <p>
     * This is extracted from the release version provided in the {@link Utsname}.
     * If the version can't be extracted, the string "unknown" is returned.  In order to determine whether this implementation
     * is supported, the client should call {@link com.renrilin.jna.inotify.InotifyManager#isSupportedPlatform()}.
     *
     * @return Linux kernel version, e.g. "2.6.34.7-0.4-default"
     */
    public String getKernelVersion() {
        try {
            Utsname uname = platform.uname();
            if (uname != null) {
                return uname.getRelease();
            } else {
                log.info("Unexpected null value for uname struct, returning unknown");
            }
        } catch (PlatformException pe) {
            log.info("Problem extracting glibc version", pe);
        }

        return "unknown";
    }

    /**
     * Indicates whether the platform is supported by inotify.
     * <p>
     * To be supported, there must be a reported glibc version of at least 2.4, and Linux kernel version of at least 2.6.13.
     *
     * @return {@code true} if there's at least glibc 2.4 and kernel 2.6.13, {@code false} otherwise
     */
    public boolean isSupportedPlatform() {
        return isGlibcSupported(getGlibcVersion()) && isKernelSupported(getKernelVersion());
    }

    /**
     * Tests the glibc version for inotify support
     * <p>
     * inotify requires at least glibc 2.4.
     *
     * @param glibcversion the glibc version, e.g. 2.11.1
     * @return true if the version is sufficient to support inotify, false otherwise
     */
    public static boolean isGlibcSupported(String glibcversion) {
        // Only the leading run of digits and dots is used. For example, "2.11.1" gives major 2 and
        // minor 11, which passes since 11 >= 4. An empty part, as in "2..4", ends in
        // NumberFormatException and false.
        Matcher m = dottedNumberPattern.matcher(glibcversion);
        if (!m.matches()) {
            log.info("Couldn't extract version info from glibc version string: {}", glibcversion);
            return false;
        }

        String[] versions = m.group(1).split("\\.");
        if (versions.length < 2) {
            log.info("Inadequate glibc version information: " + m.group(1));
            return false;
        }

        // Make sure the glibc version is at least 2.4

        try {
            int majorVersion = Integer.parseInt(versions[0]);
            if (majorVersion > 2) {
                return true;
            } else if (majorVersion < 2) {
                log.info("Glibc version must be at least 2.4");
                return false;
            }

            if (Integer.parseInt(versions[1]) >= 4) {
                return true;
            }

            log.info("Glibc version must be at least 2.4");
            return false;
        } catch (NumberFormatException nfe) {
            log.info("Unable to parse glibc version string", nfe);
        }

        return false;
    }

    /**
     * Tests the kernel version for inotify support
     * <p>
     * inotify requires at least kernel version 2.6.13.
     *
     * @param kernelversion the kernel version, e.g. 2.6.34.7-0.4-default
     * @return true if the version is sufficient to support inotify, false otherwise
     */
    public static boolean isKernelSupported(String kernelversion) {
        Matcher m = dottedNumberPattern.matcher(kernelversion);
        if (!m.matches()) {
            log.info("Couldn't extract version info from kernel version string: {}", kernelversion);
            return false;
        }

        String[] versions = m.group(1).split("\\.");
        if (versions.length < 3) {
            log.info("Inadequate kernel version information: {}", m.group());
            return false;
        }

        // The minimum required version is 2.6.13

        try {
            int kernelVersion = Integer.parseInt(versions[0]);
            if (kernelVersion > 2) {
                return true;
            } else if (kernelVersion < 2) {
                log.info("Kernel version must be at least 2.6.13");
                return false;
            }

            int kernelMajorRevision = Integer.parseInt(versions[1]);
            if (kernelMajorRevision > 6) {
                return true;
            } else if (kernelMajorRevision < 6) {
                log.info("Kernel version must be at least 2.6.13");
                return false;
            }

            if (Integer.parseInt(versions[2]) >= 13) {
                return true;
            }

            log.info("Kernel version must be at least 2.6.13");
            return false;
        } catch (NumberFormatException nfe) {
            log.info("Unable to parse kernel version string", nfe);
        }

        return false;
    }

    /**
     * Starts the inotify facility.
     * <p>
     * If the instance is already started, do nothing.
     *
     * @throws IOException if the inotify event port could not be initialized
     */
    public void start() throws IOException {
        if (startedFlag.get()) {
            return;
        }

        // Non-blocking mode lets drainEventsToQueue return on EAGAIN instead of stalling when no
        // event is pending.
        locks.writeLock().lock();
        try {
            // 2048 is the non-blocking flag
            fd = platform.inotifyInit1(2048);

            if (fd == -1) {
                // Error, throw exception to abort startup
                throw new IOException("Failed to initialize event port, error: " + Native.getLastError());
            }
            // Descriptors from a previous instance mean nothing to the new one, so the map starts
            // empty.
            watches.clear();
            startedFlag.set(true);
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Stops the manager.  If not started, do nothing.
     * <p>
     * Call {@link #start()} to reinitialize the instance.
     */
    public void stop() {
        if (!startedFlag.get()) {
            return;
        }

        locks.writeLock().lock();
        try {
            // The flag is cleared first, so calls arriving after this see the manager as stopped.
            // Closing the descriptor drops every kernel watch, so the map is cleared to match.
            startedFlag.set(false);
            platform.close(fd);
            watches.clear();
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Calls {@link #stop} and then {@link #start} while holding the write lock.
     *
     * @throws IOException if there's an error restarting
     */
    public void restart() throws IOException {
        // The write lock is reentrant, so stop() and start() can take it again on this thread.
        // Holding it across both hides the stopped gap from other callers.
        locks.writeLock().lock();
        try {
            stop();
            start();
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Check a {@link com.renrilin.jna.inotify.InotifyManager} instance to see if it's started or not.
     * <p>
     * <strong>Note:</strong> This method does not take the lock, so the state may change right after it returns.
     * It's recommended to ensure that only one thread is starting and stopping
     * {@link com.renrilin.jna.inotify.InotifyManager} instances.
     *
     * @return true if the instance has been started successfully (and not stopped), false otherwise
     */
    public boolean isStarted() {
        return startedFlag.get();
    }

    /**
     * Add a watch for a directory
     *
     * @param file the {@code File} representing the directory to watch - if this does not represent
     *             an actual directory, nothing will be done
     * @return false if not started, not a directory or already watched; true if adding the watch was attempted
     */
    public boolean watch(File file) {
        if (!startedFlag.get()) {
            return false;
        }

        locks.writeLock().lock();
        try {
            if (!file.isDirectory()) {
                log.trace("Path {} is not a directory, ignoring", file.getAbsolutePath());
                return false;
            }

            // Keys are compared by path, so one directory reached through two paths gets two add
            // attempts.
            if (watches.containsKey(file)) {
                log.trace("Already watching directory {}, ignoring", file.getAbsolutePath());
                return false;
            }

            // If the kernel returns a wd already in the map, such as the same directory under
            // another path, put replaces the old pair, because a BidiMap holds each value only
            // once.
            int rv = platform.inotifyAddWatch(fd, file, EVENT_MASK);

            if (rv == -1) {
                log.warn("Unable to add watch for path {}, errno: {}", file.getAbsolutePath(), Native.getLastError());
            } else {
                log.trace("Watching directory: {}, wd: {}", file.getAbsolutePath(), rv);
                // A failed add is not stored, so a later call for the same directory tries again.
                watches.put(file, rv);
            }

            // Return true to indicate that we at least did something (added watch, logged error)
            return true;
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Remove a watch for a directory, but only if the event's directory flag is set.
     *
     * @param file  the {@code File} representing a directory
     * @param event the inotify event
     * @return true if the watch removal was attempted, false otherwise
     */
    public boolean unwatch(File file, JNAInotifyEvent event) {
        // 0x40000000 is the event's directory flag. Events without it never remove a watch.
        boolean isdir = (event.mask & 0x40000000) == 0x40000000;
        return isdir && unwatch(file);
    }

    /**
     * Remove a watch for a directory.  If the given {@code File} exists but is not a directory,
     * then this is a no-op that returns false.
     *
     * @param file the {@code File} representing a directory
     * @return true if a watch was found and its removal attempted, false otherwise
     */
    public boolean unwatch(File file) {
        if (!startedFlag.get()) {
            return false;
        }

        locks.writeLock().lock();
        try {
            // A path that no longer exists passes this check, so the watch of a deleted directory
            // can still be removed.
            if (file.exists() && !file.isDirectory()) {
                if (log.isTraceEnabled()) {
                    log.trace("Path " + file.getAbsolutePath() + " is not a directory, ignoring");
                }
                return false;
            }

            if (!watches.containsKey(file)) {
                if (log.isTraceEnabled()) {
                    log.trace("Watches map contains no entry for directory " + file.getAbsolutePath() + ", ignoring");
                }
                return false;
            }

            // The entry is removed before the native call, so it is forgotten even if the removal
            // fails.
            Integer wd = (Integer) watches.remove(file);
            int rv = platform.inotifyRemoveWatch(fd, wd);

            if (rv == -1) {
                log.warn("Unable to remove watch for path " + file.getAbsolutePath() + ", errno: " + Native.getLastError());
            } else if (log.isTraceEnabled()) {
                log.trace("No longer watching directory: " + file.getAbsolutePath());
            }

            return true;
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * This method will block until an event occurs on the inotify port or the notification pipe.
     * There is only one inotify port per inotify instance, so we must block on it
     * rather than on any single watched directory.  To observe another event source,
     * we poll this port along with another FD (such as the read
     * end of a pipe).
     *
     * @param notificationPipeFd the read end of a notification pipe polled alongside the inotify fd
     * @return true if there's an inotify event available, false otherwise
     */
    public boolean pollForEvents(int notificationPipeFd) {
        if (!startedFlag.get()) {
            log.trace("Unable to poll for inotify events: manager not started");
            return false;
        }

        LinuxLibc.pollfd.ByReference pollfdRef = new LinuxLibc.pollfd.ByReference();
        // toArray lays out two structs contiguously from pollfdRef, so passing the first one hands
        // poll() the whole array.
        LinuxLibc.pollfd[] fdArray = (LinuxLibc.pollfd[]) pollfdRef.toArray(2);

        // 1 is POLLIN
        fdArray[0].fd = fd;
        fdArray[0].events = 1;
        fdArray[1].fd = notificationPipeFd;
        fdArray[1].events = 1;

        // Timeout -1 blocks until one of the two descriptors is ready.
        int rv = platform.poll(pollfdRef, new NativeLong(fdArray.length), -1);

        log.trace("poll() returned: {}", rv);

        // A false result can also mean that only the pipe is readable; the caller checks the pipe
        // itself.
        if (rv < 0) {
            log.warn("Error polling inotify instance for events (errno={})", Native.getLastError());
            return false;
        } else if (rv == 0) {
            // No descriptor is ready
            return false;
        }

        // Indicate a new event only if the inotify descriptor is readable
        return (fdArray[0].revents & 1) == 1;
    }

    /**
     * Drain the queue of events from the manager.
     * Each event is added to the shared queue given as an argument.
     * <p>
     * This is essentially a transfer operation - events are read from the watcher's event queue (which is located
     * in the kernel, accessed using a file descriptor) and pushed into the shared queue provided by the client.
     *
     * @param queue the event queue to add the events to
     */
    public void drainEventsToQueue(BlockingQueue<JNAInotifyEvent> queue) {
        if (!startedFlag.get()) {
            log.trace("Unable to drain events to queue: manager not started");
            return;
        }

        // buff is shared without locking, so only one thread may drain at a time. A single read
        // can return several events.
        int cnt = platform.read(fd, buff, BUFFER_SIZE);
        if (cnt == -1) {
            // something bad happened while reading, log it and bail
            int errno = Native.getLastError();
            // EAGAIN: nothing to read on the non-blocking descriptor
            if (errno == ErrNo.EAGAIN) {
                log.debug("No events found while reading buffer, errno: {}", errno);
            } else {
                log.warn("Error while reading into buffer, errno: {}", errno);
            }
            return;
        }

        // 'offset' is the overall pointer in the buffer, i.e., it is a Pointer offset
        int offset = 0;
        while (offset < cnt) {
            // Each record is a 16-byte header (wd, mask, cookie, len) followed by len name bytes
            // padded with NULs. For example, len 16 puts the next record at offset + 32.
            int wd = buff.getInt(offset);
            int mask = buff.getInt(offset + 4);
            int cookie = buff.getInt(offset + 8);
            int len = buff.getInt(offset + 12);
            JNAInotifyEvent event;
            if (len > 0) {
                // getString stops at the first NUL, so the padding is not part of the name.
                String name = buff.getString(offset + 16);
                event = new JNAInotifyEvent(wd, mask, cookie, len, name);
            } else {
                event = new JNAInotifyEvent(wd, mask, cookie, len);
            }

            // Advance the buffer pointer to the next event (if any)
            offset += 16 + len;

            // Drop the event into the shared queue, wait if necessary for queue capacity
            try {
                // put blocks while the queue is full. If interrupted, this event is not queued and
                // the loop moves on.
                queue.put(event);
            } catch (InterruptedException ie) {
                log.info("Problem while waiting to add new event to queue", ie);
            }
        }
    }

    /**
     * Converts a watch descriptor into a corresponding {@code File} object.
     * If there is no corresponding {@code File}, return null.
     *
     * @param wd the watch descriptor
     * @return the {@code File} corresponding to wd, or null otherwise
     */
    public File getFile(int wd) {
        // Returns null for a wd no longer in the map, for example when an event arrives after its
        // watch was removed.
        File rv = null;

        locks.readLock().lock();
        try {
            Integer key = Integer.valueOf(wd);
            if (watches.containsValue(key)) {
                rv = (File) watches.getKey(key);
            }
        } catch (Exception e) {
            log.info("Problem creating file from inotify event", e);
        } finally {
            locks.readLock().unlock();
        }

        return rv;
    }

    /**
     * Report the watched count - bear in mind that this value is only accurate during a single method call.
     *
     * @return a count of the watched directories
     */
    public int getWatchCount() {
        // Read without the lock.
        return watches.size();
    }
}
