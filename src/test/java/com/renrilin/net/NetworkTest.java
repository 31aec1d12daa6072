/*
 * Tests the network helpers on the machine that runs them: the computer name and addresses,
 * reading MAC addresses from canned command output, and the interface watcher. The name test runs
 * only on Linux, where it compares against the kernel host name. The watcher test puts an address
 * that no interface holds into the watcher's private set, then wakes it until a handler reports
 * that address as removed.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Network, ClientNetwork, MacAddress and NetworkInterfaceWatcher on this host. */
class NetworkTest {

	@Test
	void computerNameAndAddressesOfThisHost() throws Exception {
		// The test is skipped, not failed, on any other operating system.
		assumeTrue(SystemProperties.isOs(Os.Linux));
		Network network = new Network();
		// The kernel's host name, trimmed of its newline, is the expected computer name.
		String hostName = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
		assertEquals(hostName, network.getComputerName());
		assertEquals(hostName, new ClientNetwork().getComputerName());
		assertTrue(InetAddressUtil.isValidIP(network.getLanHostAddress()));
		assertFalse(network.isValidAddressOnThisServer("not a host"));

		Set<String> privateAddresses = new ClientNetwork().getPrivateIpAddresses();
		// The set is printed if the assertion fails.
		assertTrue(privateAddresses.contains("127.0.0.1"), privateAddresses.toString());
	}

	private static InputStream text(String... lines) {
		// Joins the lines with newlines and encodes them in the platform's default charset.
		return new ByteArrayInputStream(String.join("\n", lines).getBytes());
	}

	@Test
	void macAddressesAreReadFromCommandOutput() throws Exception {
		// The MAC comes out uppercase with colons, whatever case the output used.
		assertEquals("00:1C:42:AB:CD:EF", MacAddress.getLinuxMacAddress("eth0",
				text("eth0      Link encap:Ethernet  HWaddr 00:1c:42:ab:cd:ef  ", "          inet addr:10.0.0.2")));
		// The Windows adapter is found by its description, and the dashes become colons.
		assertEquals("00:1C:42:AB:CD:EF", MacAddress.getWindowsMacAddress("Intel(R) PRO/1000 MT",
				text("Ethernet adapter Local Area Connection:", "   Description . . . . . . : Intel(R) PRO/1000 MT",
						"   Physical Address. . . . : 00-1C-42-AB-CD-EF", "   DHCP Enabled. . . . . . : Yes")));
		String[] osx = { "en0: flags=8863<UP,BROADCAST,RUNNING> mtu 1500", "\tether 3c:22:fb:01:02:0a", "\tmedia: autoselect" };
		// With true as the last argument, the interface must report active status; an inactive one
		// gives null.
		assertEquals("3C:22:FB:01:02:0A", MacAddress.getOSXMacAddress("en0", text(osx[0], osx[1], osx[2], "\tstatus: active"), true));
		assertNull(MacAddress.getOSXMacAddress("en0", text(osx[0], osx[1], osx[2], "\tstatus: inactive"), true));
		// Output with no hardware address line gives null.
		assertNull(MacAddress.getLinuxMacAddress("lo", text("lo        Link encap:Local Loopback")));
	}

	@Test
	void watcherReportsAddressesAndTellsHandlersOfChanges() throws Exception {
		// A shared instance, so it is stopped in the finally block whatever the outcome.
		NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();
		try {
			assertTrue(watcher.getAddresses().contains(InetAddress.getByName("127.0.0.1")));
			List<Collection<InetAddress>> removals = new ArrayList<>();
			watcher.addHandler((added, removed) -> {
				synchronized (removals) {
					// The removed addresses are copied, so later changes to that collection do not
					// change what was recorded.
					removals.add(List.copyOf(removed));
				}
			});
			// an address that goes away: put one in the watcher's view that no interface has, and wake the watcher
			InetAddress gone = InetAddress.getByName("192.0.2.44");
			// The private addresses field is opened by reflection to put in an address no
			// interface has.
			Field field = NetworkInterfaceWatcher.class.getDeclaredField("addresses");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			Set<InetAddress> seen = (Set<InetAddress>) field.get(watcher);
			// The test gives up waiting after 30 seconds.
			long deadline = System.currentTimeMillis() + 30_000;
			while (System.currentTimeMillis() < deadline) {
				synchronized (removals) {
					// The check comes first, so the loop stops as soon as the handler has reported
					// the address.
					if (removals.contains(List.of(gone))) {
						break;
					}
				}
				// The address is added again on each pass, in case a scan has already removed it
				// before the handler saw it; the set is locked during the add.
				synchronized (seen) {
					seen.add(gone);
				}
				// Wakes the watcher so it scans now instead of waiting for its next run.
				watcher.wakeup();
				Thread.sleep(50);
			}
			synchronized (removals) {
				// On failure the message lists every removal that was seen.
				assertTrue(removals.contains(List.of(gone)), removals.toString());
			}
		} finally {
			watcher.stop();
		}
	}
}
