/*
 * Runs a single background worker that polls the machine's interface addresses and tells
 * registered handlers which addresses appeared or vanished since the last poll. The addresses set
 * is the shared snapshot: initialize fills it, each doWork copies it, refills it and diffs the
 * two, and finish clears it. Every access locks on the set itself. Handlers are kept in a separate
 * set guarded by the instance monitor, and they are copied before callbacks run. getInstance
 * creates and starts the one instance; main drives it by hand from the console.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;

public class NetworkInterfaceWatcher extends AWorker {
	private static final Logger log = LoggerFactory.getLogger(NetworkInterfaceWatcher.class);

	/**
	 * This is the wait, passed to ThreadUtils.wait, between two polling passes.
	 */
	private static final long DELAY = 10000;

	private final Set<INetworkInterfaceHandler> handlers = new HashSet<INetworkInterfaceHandler>();
	private final Set<InetAddress> addresses = new HashSet<InetAddress>();
	/**
	 * Set after initialize's first population and cleared by finish. While it is false,
	 * getAddresses populates the set on demand.
	 */
	private boolean initialized;

	private static NetworkInterfaceWatcher instance;
	/**
	 * The class lock ensures concurrent first calls create and start only one instance.
	 */
	public static synchronized NetworkInterfaceWatcher getInstance() {
		if (instance == null) {
			instance = new NetworkInterfaceWatcher();
			instance.start(true);
		}
		return instance;
	}

	private NetworkInterfaceWatcher() {
		super("NIWatcher");
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	public final synchronized void addHandler(INetworkInterfaceHandler handler) {
		this.handlers.add(handler);
	}

	public final synchronized void removeHandler(INetworkInterfaceHandler handler) {
		this.handlers.remove(handler);
	}

	/**
	 * Callbacks iterate this copy, so they run without the lock, and handlers added or removed
	 * meanwhile don't disturb the loop.
	 */
	private final synchronized List<INetworkInterfaceHandler> getHandlers() {
		return new ArrayList<INetworkInterfaceHandler>(handlers);
	}

	public Set<InetAddress> getAddresses() {
		synchronized (addresses) {
			if (!initialized) {
				populateAddresses();
			}

			return new HashSet<InetAddress>(addresses);
		}
	}

	private void populateAddresses() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			synchronized (addresses) {
				// Clearing and refilling happen under the same lock that getAddresses takes, so
				// readers never see a half-built set. If getNetworkInterfaces throws, the old
				// contents stay.
				addresses.clear();
				while (interfaces.hasMoreElements()) {
					NetworkInterface itef = interfaces.nextElement();
					Enumeration<InetAddress> ie = itef.getInetAddresses();
					while (ie.hasMoreElements()) {
						InetAddress addr = ie.nextElement();
						addresses.add(addr);
					}
				}
				log.trace("Done populating inet addresses: {}", addresses);
			}
		} catch (SocketException e) {
			DebugException d = new DebugException("SocketException getting network interfaces! " + e, e);
			log.warn(d.getMessage(), d);
		}
	}

	@Override
	protected void initialize() throws Exception {
		super.initialize();
		populateAddresses();
		// This is set even when population hit a SocketException, because that exception is caught
		// inside populateAddresses.
		initialized = true;
	}

	@Override
	protected void doWork() throws Throwable {
		// Every previous address starts out as removed and is struck off once it is found in the
		// fresh set.
		Set<InetAddress> removed = getAddresses(); // default to being removed
		populateAddresses();
		List<InetAddress> added = new ArrayList<InetAddress>();
		synchronized (addresses) {
			for (InetAddress addr : addresses) {
				if (!removed.contains(addr)) {
					// New address
					added.add(addr);
				}
			}

			// Example: old {A,B} and new {B,C} give added [C] and removed {A}.
			for (Iterator<InetAddress> iterator = removed.iterator(); iterator.hasNext();) {
				InetAddress addr = iterator.next();
				if (addresses.contains(addr)) {
					iterator.remove();
				}
			}
		}

		// Handlers are called only on a change, and outside the addresses lock. The first pass is
		// compared against the baseline from initialize, so startup itself reports nothing.
		if (added.size() > 0 || removed.size() > 0) {
			List<INetworkInterfaceHandler> copy = getHandlers();
			log.info("NIW:: Changed - added: {}, removed={}", added, removed);
			for (INetworkInterfaceHandler handler : copy) {
				handler.changedAddresses(added, removed);
			}
		}
	}

	@Override
	protected void delay() throws InterruptedException {
		super.delay();
		long delay = DELAY;
		ThreadUtils.wait(this, delay);
	}

	@Override
	protected void finish() {
		super.finish();
		synchronized (addresses) {
			addresses.clear();
		}
		initialized = false;
	}

	@Override
	protected boolean handleException(Throwable e) {
		Level lvl = Level.WARN;
		if (e instanceof SocketException) {
			lvl = Level.INFO;
		}

		DebugException d = new DebugException("NIW:: Exception in NetworkInterfaceWatcher! " + e, e);
		log.log(lvl, d.getMessage(), d);
		if (e instanceof Error) {
			return false;
		}
		// wait longer on exception
		ThreadUtils.wait(this, 300000);
		return true;
	}

	public interface INetworkInterfaceHandler {
		/**
		 * Called when the local computer's network interfaces have changed--but NOT on startup by default.
		 *
		 * @param added a list of added {@link InetAddress} objects
		 * @param removed  a list of removed {@link InetAddress} objects
		 */
		public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed);
	}

	public static void main(String[] args) {
		try {
			// Each press of Enter advances the run: it first shows the initial addresses, then
			// restarts with stop/start, then stops.
			NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();

			Collection<InetAddress> addresses = watcher.getAddresses();
			System.out.println("Initial addresses=" + addresses);

			watcher.addHandler(new INetworkInterfaceHandler() {
				@Override
				public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
					log.info("TEST: added={}", added);
					log.info("TEST: removed={}", removed);
				}
			});

			watcher.start();

			waitForInput();

			// Test restarting
			log.info("Restarting watcher!");
			watcher.stop();
			watcher.start();

			waitForInput();

			log.info("Stopping watcher");
			watcher.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call opens a new reader on System.in and blocks until one line is read.
	 */
	private static void waitForInput() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}
}
