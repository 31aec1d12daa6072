package com.renrilin.io.filewatcher;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.io.filewatcher.events.RootChangedEvent;

/**
 * Turns the driver's change callbacks into events sent through its own Publisher, so listeners
 * subscribe by event class instead of subclassing FileWatcher.
 */
public class FileChangePublisher extends FileWatcher {

	/**
	 * Each instance has its own Publisher, so listeners on one watcher never receive another
	 * watcher's events.
	 */
	protected final Publisher pub = new Publisher();

	public FileChangePublisher() {
		super();
	}

	public FileChangePublisher(IFileWatcherDriver driver) {
		super(driver);
	}

	/**
	 * Adds the listener for events of the given class type.
	 * 
	 * @param listener
	 *            Listener to add
	 * @param eventClassType
	 *            Event class type the listener receives
	 */
	public void addListener(IListener listener, Class<?> eventClassType) {
		pub.addListener(listener, eventClassType);
	}

	/**
	 * Removes the listener.
	 * 
	 * @param listener
	 *            Listener to remove
	 */
	public void removeListener(IListener listener) {
		pub.removeListener(listener);
	}

	@Override
	public void fileModified(String filename, Boolean dir) {
		pub.send(new FileModifiedEvent(filename, dir));
	}

	@Override
	public void fileDeleted(String filename, Boolean dir) {
		pub.send(new FileDeletedEvent(filename, dir));
	}

	@Override
	public void fileCreated(String filename, Boolean dir) {
		pub.send(new FileCreatedEvent(filename, dir));
	}

	@Override
	public void finished() {
		// Finished and root-changed events carry this watcher as their source, unlike file events,
		// which carry only the path and directory flag.
		pub.send(new FinishedEvent(this));
	}

	@Override
	public void rootChanged() {
		pub.send(new RootChangedEvent(this));
	}
}
