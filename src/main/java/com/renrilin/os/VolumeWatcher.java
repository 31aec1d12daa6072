package com.renrilin.os;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A background worker that listens for root changes. Register IVolumeHandlers with this class, and you will be
 * notified when the roots change.
 */
public class VolumeWatcher extends AWorker {

    /** Logging support. */
    private static final Logger log = LoggerFactory.getLogger(VolumeWatcher.class, "VW:: ");
    /**
     * Ten seconds between checks. This is also used when setDelay gets zero or less.
     */
    private static final long DEFAULT_DELAY = 10 * 1000;
    private final long originalDelay;
    private long delay;
    private final Set<IVolumeHandler> handlers;
    private final Map<File, Volume> volumes;
    private boolean initialized;

    public VolumeWatcher() {
        this(DEFAULT_DELAY);
    }

    public VolumeWatcher(long delay) {
        super("VolumeWatcher");
        this.handlers = new HashSet<VolumeWatcher.IVolumeHandler>();
        this.volumes = new HashMap<File, Volume>();
        this.initialized = false;
        this.originalDelay = delay;
        this.delay = this.originalDelay;
    }

    /**
     * Set the delay and wakeup the worker
     */
    public void setDelay(long delay) {
        // Object.wait(0) would wait until notified, and a negative value throws, so both fall back
        // to the default.
        if (delay <= 0) {
            delay = DEFAULT_DELAY;
        }
        this.delay = delay;
        this.wakeup();
    }

    /**
     * Does not wake the worker, so the current wait first runs out with the old delay.
     */
    public void resetDelay() {
        this.delay = this.originalDelay;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    @Override
    public void wakeup() {
        super.wakeup();
    }

    /**
     * Runs under the same lock as the step in initialize that sets initialized, so each handler
     * gets initialVolumes once. It comes from initialize if the handler was added before, and from
     * here if added after.
     */
    public final synchronized void addHandler(IVolumeHandler handler) {
        assert handler != null;
        this.handlers.add(handler);
        if (this.initialized) {
            List<Volume> copy = this.getCachedVolumes();
            handler.initialVolumes(copy);
        }
    }

    public final synchronized void removeHandler(IVolumeHandler handler) {
        this.handlers.remove(handler);
    }

    /**
     * Handlers are called on a copy, so a callback can add or remove handlers without disturbing
     * the loop.
     */
    private final synchronized List<IVolumeHandler> getHandlers() {
        return new ArrayList<IVolumeHandler>(this.handlers);
    }

    protected List<Volume> getVolumes() {
        return RootPaths.getRootFiles();
    }

    /**
     * The order of the returned copy follows the HashMap and is unspecified.
     */
    public List<Volume> getCachedVolumes() {
        synchronized (this.volumes) {
            return new ArrayList<Volume>(this.volumes.values());
        }
    }

    /**
     * A null list returns false and keeps the previous map. An empty list is accepted and clears
     * the map, so doWork then reports every previous volume removed.
     */
    private final boolean populateVolumes() {
        List<Volume> toWatch = this.getVolumes();
        if (toWatch != null) {
            log.trace("Volumes - before: {} | new: {}", new Object[] { this.volumes, toWatch });
            synchronized (this.volumes) {
                this.volumes.clear();
                for (Volume volume : toWatch) {
                    this.volumes.put(volume.getRootDir(), volume);
                }
            }
            return true;
        } else {
            log.debug("Invalid list of volumes", new Object[0]);
            return false;
        }
    }

    /**
     * Locks are taken this first, then volumes, as in initialize and addHandler. Taking them in
     * the other order could deadlock.
     */
    public synchronized void log() {
        synchronized (this.volumes) {
            log.info("VolumeWatcher.volumes=" + this.volumes, new Object[0]);
        }
    }

    @Override
    protected void initialize() throws Exception {
        super.initialize();

        synchronized (this) {
            this.populateVolumes();
            List<Volume> copy = this.getCachedVolumes();

            for (IVolumeHandler handler : this.getHandlers()) {
                handler.initialVolumes(copy);
            }
            this.initialized = true;
        }

    }

    @Override
    protected void doWork() throws Throwable {
        // Starts as a copy of the previous map and is trimmed to the roots that are gone. Example:
        // before {C:, D:} and now {C:, E:} gives added [E:] and removed [D:]. Volumes are keyed by
        // root dir, so a volume that keeps its root is in neither list.
        Map<File, Volume> removed;
        synchronized (this.volumes) {
            removed = new HashMap<File, Volume>(this.volumes);
        }
        boolean validList = this.populateVolumes();

        if (!validList) {
            log.info("Empty volume list, skipping check", new Object[0]);
            return;
        }

        List<Volume> added = new ArrayList<Volume>();

        synchronized (this.volumes) {
            for (Volume v : this.volumes.values()) {
                if (!removed.containsKey(v.getRootDir())) {
                    added.add(v);
                }
            }

            for (Iterator<File> iterator = removed.keySet().iterator(); iterator.hasNext(); ) {
                File oldFile = iterator.next();
                if (this.volumes.containsKey(oldFile)) {
                    iterator.remove();
                }
            }
        }

        // Handlers are called outside both locks, and only when something changed.
        if (added.size() > 0 || removed.size() > 0) {
            List<IVolumeHandler> copy = this.getHandlers();
            Collection<Volume> values = removed.values();
            log.info("Changed - added={}, removed={}", new Object[] { added, values });

            for (IVolumeHandler handler : copy) {
                handler.changedVolumes(added, values);
            }
        }

    }

    @Override
    protected void delay() throws InterruptedException {
        // An interrupt only ends the wait early. The method returns normally and the next cycle
        // starts.
        synchronized (this) {
            try {
                this.wait(this.delay);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        }
    }

    @Override
    protected boolean handleException(Throwable e) {
        DebugException d = new DebugException("Problem in NetworkInterfaceWatcher! " + e, e);
        log.warn(d.getMessage(), new Object[] { d });

        return true;
    }

    /**
     * Add a handler in the VolumeWatcher class to receive watched changes.
     */
    public interface IVolumeHandler {
        /**
         * Called with the volumes listed on this system when the watcher initializes, or when the handler is added
         * after that.
         *
         * @param volumes - a private copy of the list of {@link Volume}s detected on this system.
         */
        void initialVolumes(Collection<Volume> volumes);

        /**
         * Called when {@link Volume}s are added or removed from this system. Will only be called once per check interval
         * where some change has taken place with the volume set.
         *
         * @param added   - the set of volumes added since the last check
         * @param removed - the set of volumes removed since the last check
         */
        void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
    }

}
