/*
 * Defines the base that receives file-change callbacks (created, modified, deleted, finished, root
 * changed) from an IFileWatcherDriver and forwards start, stop and wakeup requests to that same
 * driver. The constructor links the driver back to this watcher, so the driver knows which
 * instance to report to. Subclasses implement the callbacks. The cache driver calls ignore before
 * it reports a new or modified file, and ignore consults the exclusions set here.
 */
package com.renrilin.io.filewatcher;

import com.renrilin.io.IExclusions;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public abstract class FileWatcher {

    private final IFileWatcherDriver driver;
    
    private IExclusions exclusions;
    
    public FileWatcher() { //Use the default driver
        // With no driver given, the polling cache driver is used.
        this(new CacheFileWatcherDriver());
    }
    
    public FileWatcher(IFileWatcherDriver newDriver) {
        driver = newDriver;
        // After this call the driver holds a reference to this instance and calls its abstract
        // callbacks, so a subclass receives events as soon as watching starts.
        driver.setFileWatcher(this);
    }
    
    /**
     * Return the driver used by the FileWatcher.
     */
    public IFileWatcherDriver getDriver() {
        return driver;
    }

    public abstract void fileCreated(String path, Boolean directory);

    public abstract void fileModified(String path, Boolean directory);

    public abstract void fileDeleted(String path, Boolean directory);

    public abstract void finished();

    public abstract void rootChanged();

    public void startWatching(File root) throws Exception {
        // Single-root and collection calls default to recursive watching.
        startWatching(root, true);
    }

    public void startWatching(File root, boolean recursive) throws Exception {
        // Wraps the root in a one-element list so every overload ends in the collection form
        // below.
        startWatching(Arrays.asList(root), recursive);
    }

    public void startWatching(Collection<File> roots) throws Exception {
        startWatching(roots, true);
    }

    public void startWatching(Collection<File> roots, boolean recursive) throws Exception {
        driver.startWatching(roots, recursive);
    }

    public void stopWatching(File root) {
        driver.stopWatchingAll(Arrays.asList(root));
    }

    public void stopWatchingAll(Collection<File> roots) {
        driver.stopWatchingAll(roots);
    }

    public void stop() {
        driver.stop();
    }

    public void wakeup() {
        driver.wakeup();
    }

    /**
     * Tells the watcher that a directory has to be watched. Delegates to the driver.
     * 
     * @param dir directory to watch
     */
    public void watchDirectory(File dir) {
        driver.watchDirectory(dir);
    }
    
    
    public boolean ignore(File file){
        // With no exclusions set, nothing is ignored.
        return (exclusions!=null && exclusions.isExcluded(file));
    }
    
    public void setExclusions(IExclusions exclusions){
        this.exclusions = exclusions;
    }
}
