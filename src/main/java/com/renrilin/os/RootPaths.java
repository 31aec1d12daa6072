/*
 * Keeps the set of volume root paths, filled from a Volume collection at construction or by a
 * VolumeWatcher through initialVolumes and changedVolumes, and answers whether a path lies under
 * one of them. Reads and updates synchronize on the instance, and getPaths returns a copy, so
 * callers never iterate the live set. Static helpers delegate root discovery to one shared
 * RootPathsUtility.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RootPaths implements VolumeWatcher.IVolumeHandler {

	private static final Logger log = LoggerFactory.getLogger(RootPaths.class);
	private static final RootPathsUtility rootPathsUtility = new RootPathsUtility();
	
	private final Set<PathV3> roots = new HashSet<PathV3>();

	/**
	 * Stays false after the no-argument constructor until initialVolumes runs. hasRoot still
	 * answers meanwhile, only logging a warning, and with no roots it returns false.
	 */
	private boolean initialized = false;

	public RootPaths() {}

	public RootPaths(Collection<Volume> rootFiles) {
		init(rootFiles);
	}

	/**
	 * Replaces the whole set rather than merging, so a second call drops roots that are absent
	 * from the new collection.
	 */
	private synchronized void init(Collection<Volume> rootFiles) {
		roots.clear();
		for (Volume v : rootFiles) {
			roots.add(newPath(v));
		}
		initialized = true;
	}

	public synchronized boolean hasRoot(Path file) {
		if (!initialized) {
			log.warn("Unable to determine if file has a root, RootPaths not initialized.");
		}
		// Example on Mac with roots "/" and "/Volumes/Backup": a file at "/Volumes/Backup/x" skips
		// "/" and matches the second root, while a file on a /Volumes mount with no root of its
		// own matches nothing.
		for (Path p : roots) {
			/*
			 * We exclude /Volumes/ unless it's a direct match, since otherwise every mount will re-select /.
			 */
			if (isOs(Os.Macintosh) && p.getComparePath().equals("/") && file.getComparePath().startsWith("/Volumes/")) {
				continue;
			}
			if (p.contains(file)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasRootOnDisk(Path path) {
		return rootPathsUtility.isRootOnDisk(this, path);
	}

	public synchronized Set<PathV3> getPaths() {
		return new HashSet<PathV3>(roots);
	}

	@Override
	public void initialVolumes(Collection<Volume> volumes) {
		init(volumes);
		log.debug("Volumes initialized: roots={}", getPaths());
	}

	@Override
	public synchronized void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
		for (Volume v : added) {
			volumeAdded(v);
		}
		for (Volume v : removed) {
			volumeRemoved(v);
		}
	}

	private synchronized void volumeAdded(Volume volume) {
		PathV3 p = newPath(volume);
		roots.add(p);
		log.debug("Volume added: volume={}, roots={}", volume, getPaths());
	}

	/**
	 * Removal builds a fresh PathV3 from the volume, so it relies on PathV3 equality matching the
	 * path that was added.
	 */
	private synchronized void volumeRemoved(Volume volume) {
		Path p = newPath(volume);
		roots.remove(p);
		log.debug("Volume removed: volume={}, roots={}", volume, getPaths());
	}

	// helper methods
	public static PathV3 newPath(Volume volume) {
		return new PathV3(volume.getRootDir().getAbsolutePath(), true);
	}

	public static Volume newVolume(Path path) {
		// The volume name is the last element of the path's safe form.
		File file = new File(path.getSafePath());
		return new Volume(file.getName(), file);
	}

	/**
	 * Build a new RootPaths from a list of roots
	 * 
	 * @return
	 */
	public static RootPaths getRootPaths() {
		return new RootPaths(getRootFiles());
	}

	public static RootPaths getFixedRootPaths() {
		return new RootPaths(getFixedRootFiles());
	}

	public static List<Volume> getFixedRootFiles() {
		return rootPathsUtility.getFixedRootFiles();
	}
	
	/**
	 * Get root files as volumes
	 */
	public static List<Volume> getRootFiles() {
		return rootPathsUtility.getRootFiles();
	}

	/**
	 * Return the name of the root volume of the boot disk on Mac.
	 */
	public static String getMacRootVolumeName() {
		return rootPathsUtility.getMacRootVolumeName();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("RootPaths[");
		b.append("roots = ").append(getPaths());
		b.append("]");
		return b.toString();
	}
	
	/**
	 * Overridable hook; hasRoot asks it instead of calling SystemProperties directly.
	 */
	protected boolean isOs(Os os) {
		return SystemProperties.isOs(os);
	}
}
