/*
 * Reports the local machine's network identity: its computer name, its host and LAN addresses, and
 * the raw output of per-OS tools. getComputerName chains several sources and falls back from one
 * to the next. The command methods share one pattern: pick the argument array for the current OS,
 * run it through SystemCommandRunner with stdout and stderr bound to buffers, log any stderr text
 * or Throwable, and return the stdout buffer's text. getLanHostAddress picks one interface
 * address. isValidAddressOnThisServer gathers every local address and tests membership. Calls
 * share no state beyond the static logger.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class Network implements INetwork {
	private static final Logger log = LoggerFactory.getLogger(Network.class);
	/**
	 * This is the last-resort name, used when every other source gives no value.
	 */
	private static final String DEFAULT_COMPUTER_NAME = "Computer";

	/**
	 * These are the argument arrays for the connection listing that netstat runs. Only the one
	 * matching the current OS is used.
	 */
	private interface NetstatCommand {
		static final String Mac[] = { "lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java" };
		static final String Linux[] = { "lsof", "-Pn", "-a", "-i", "-c", "Crash", "-c", "java" };
		static final String Windows[] = { "netstat", "-anop", "tcp" };
	}

	private interface IfconfigCommand {
		static final String Mac[] = { "/sbin/ifconfig" };
		static final String Linux[] = { "/sbin/ifconfig" };
		static final String Windows[] = { "ipconfig", "/all" };
	}

	/**
	 * There is no Windows entry because getOsComputerName reads the COMPUTERNAME environment
	 * variable there instead.
	 */
	private interface ComputerNameCommand {
		static final String Mac[] = { "scutil", "--get", "ComputerName" };
		static final String Linux[] = { "hostname" };
	}

	@Override
	public String getComputerName() {
		// Sources are tried in order, each only while LangUtils.hasValue still rejects the name:
		// the SystemProperties value, the OS command, the resolver's host name, the local IP text,
		// then the default.
		String name = SystemProperties.getOptional("COMPUTERNAME");
		if (!LangUtils.hasValue(name)) {
			name = getOsComputerName();
		}

		if (!LangUtils.hasValue(name)) {
			try {
				// An UnknownHostException leaves name as it was, so the host-address step below
				// still runs.
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) { /* handled in the next step */}
		}

		if (!LangUtils.hasValue(name)) {
			name = getComputerHostAddress();
		}

		if (!LangUtils.hasValue(name)) {
			name = DEFAULT_COMPUTER_NAME;
		}

		// On Mac the name is cut at the first ".local": "Studio.local" becomes "Studio", and
		// "a.localnet" becomes "a". A match at index 0 is left alone, so the name is never
		// emptied.
		if (SystemProperties.isOs(Os.Macintosh)) {
			int index = name.indexOf(".local");
			if (index > 0) {
				name = name.substring(0, index);
			}
		}

		return name;
	}

	/**
	 * Returns the IP text of InetAddress.getLocalHost, or null with a warning if that lookup
	 * fails. getComputerName and getLanHostAddress use it as a fallback.
	 */
	@Override
	public String getComputerHostAddress() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getHostAddress();
		} catch (UnknownHostException e) {
			log.warn("Unable to get computer's host address!");
		}
		return null;
	}

	@Override
	@Deprecated
	public String netstat() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		// An empty array marks an OS with no command. The length check below then skips running
		// anything, and "" is returned.
		String[] cmd = new String[] {};
		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = NetstatCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = NetstatCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = NetstatCommand.Windows;
			}

			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);

				runner.start();

				// Stderr text is only logged; whatever reached outBuf is still returned.
				if (errBuf.length() > 0) {
					log.info("netstat(): Error calling cmd={}; {}", Arrays.asList(cmd), errBuf);
				}
			}
		} catch (Throwable e) {
			// Every Throwable is caught, Errors included, so the caller always gets a string,
			// which is empty if nothing was captured.
			DebugException d = new DebugException("Problem running netstat cmd={}", Arrays.asList(cmd), e);
			log.warn(d.getMessage(), e);
		}
		return outBuf.toString();
	}

	@Override
	public String getOsComputerName() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		String[] cmd = new String[] {};
		try {
			if (SystemProperties.isOs(Os.Windows)) {
				// Windows returns the environment variable directly, which skips the line-break
				// removal below. System.getenv gives null if the variable is unset.
				return System.getenv("COMPUTERNAME");
			} else if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = ComputerNameCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = ComputerNameCommand.Linux;
			}

			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);

				runner.start();

				if (errBuf.length() > 0) {
					log.info("getOsComputerName(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			log.warn("Problem running getOsComputerName cmd=" + Arrays.asList(cmd) + ", " + e);
		}

		// This removes every CR and LF anywhere in the output, not just at the ends, so "myhost\n"
		// becomes "myhost".
		return outBuf.toString().replaceAll("\\r|\\n", "");
	}

	@Override
	@Deprecated
	public String ifconfig() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		String[] cmd = new String[] {};
		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = IfconfigCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = IfconfigCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = IfconfigCommand.Windows;
			}

			if (cmd.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);

				runner.start();

				if (errBuf.length() > 0) {
					log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			DebugException d = new DebugException("Problem running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
			log.warn(d.getMessage(), e);
		}
		return outBuf.toString().trim();
	}

	@Override
	public String getLanHostAddress() {
		// This stays null until an acceptable address is seen. An IPv6 candidate can still be
		// replaced by a later IPv4 one.
		String hostAddress = null;

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// sort the interfaces by name so we tend to pick enX, lower, interfaces, like en1 instead of en5
			// without sorting, the order of the returned interfaces is unpredictable.
			TreeMap<String, NetworkInterface> sorted = new TreeMap<String, NetworkInterface>();
			while (interfaces.hasMoreElements()) {
				NetworkInterface itef = interfaces.nextElement();
				sorted.put(itef.getName(), itef);
			}

			// The label lets the first acceptable IPv4 address end both loops at once.
			Itr: for (NetworkInterface net : sorted.values()) {
				Iterator<InetAddress> addressIter = Iterators.forEnumeration(net.getInetAddresses());
				while (addressIter.hasNext()) {
					InetAddress address = addressIter.next();

					// Skip loopback and link-local addresses, and addresses that are not reachable
					try {
						// Each address that is not loopback or link-local is probed with a 2000 ms
						// timeout, so one scan can take several seconds.
						if (address.isLoopbackAddress() || address.isLinkLocalAddress()
							|| !address.isReachable(2000)) {
							continue;
						}
					} catch (IOException e) {
						log.warn("IOException testing isReachable for addr={}, {}", address, e.getMessage());
					}

					if (address instanceof Inet4Address) {
						hostAddress = address.getHostAddress(); // Prefer IPv4
						break Itr;
					}

					if (address instanceof Inet6Address && hostAddress == null) {
						hostAddress = address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			log.warn("SocketException getting network interfaces! " + e);
		}

		// This falls back to the local host's IP text when no interface address qualified or the
		// enumeration failed; that value may itself be null.
		if (hostAddress == null) {
			hostAddress = getComputerHostAddress();
		}

		return InetAddressUtil.removeScopeId(hostAddress);
	}

	@Override
	public boolean isValidAddressOnThisServer(String address) {

		List<String> addresses = new ArrayList<String>();

		String workingAddress = HostAndPortUtil.getHostText(address);
		// Check the wildcard
		if (InetAddressUtil.isWildcardAddress(workingAddress)) {
			return true;
		}

		// Exit out if the supplied address is not valid
		if (!InetAddressUtil.isValidHostnameOrIP(workingAddress)) {
			return false;
		}

		try {
			/*
			 * Get the current address in processable form. The working address was already parsed for IPv6, so this step
			 * allows for hostnames to be used as well.
			 */
			InetAddress temp = InetAddress.getByName(workingAddress);
			// A hostname is resolved here, so the final check compares IP text rather than names.
			workingAddress = temp.getHostAddress();

			// Candidates are the local host's address, every address of its canonical name, and
			// every address on every interface, each passed through getHostText.
			InetAddress localhost = InetAddress.getLocalHost();
			if (localhost != null) {
				addresses.add(HostAndPortUtil.getHostText(localhost.getHostAddress()));
				InetAddress[] allIpAddresses = InetAddress.getAllByName(localhost.getCanonicalHostName());
				for (InetAddress inetAddr : allIpAddresses) {
					addresses.add(HostAndPortUtil.getHostText(inetAddr.getHostAddress()));
				}
			}

			// Gets IPS from both interfaces here so you'll get IPV6 and IPV4 addresses
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				NetworkInterface ni = en.nextElement();
				Enumeration<InetAddress> eIP = ni.getInetAddresses();
				while (eIP.hasMoreElements()) {
					InetAddress inetAddr = eIP.nextElement();
					addresses.add(HostAndPortUtil.getHostText(inetAddr.getHostAddress()));
				}
			}
		} catch (UnknownHostException e) {
			// If a lookup fails, workingAddress keeps its unresolved text and is compared only
			// with the candidates collected so far.
			log.warn("VALIDATING ADDRESS :: ERROR :: Validating Host Address", e);
		} catch (SocketException e) {
			log.warn("VALIDATING ADDRESS :: ERROR :: Unable to retrieve network interfaces", e);
		}

		log.debug("VALIDATING ADDRESS :: Working Address: {}", workingAddress);
		log.debug("VALIDATING ADDRESS :: Valid Addresses: {}", addresses);

		// This is exact string equality against the list, so duplicate candidates do no harm.
		return addresses.contains(workingAddress);
	}

}
