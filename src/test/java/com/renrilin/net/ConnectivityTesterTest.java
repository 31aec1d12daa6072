/*
 * Tests reachability on the loopback address: an open listening port is reachable, and a port that
 * was bound and then closed is not. The second case has to report a ConnectException. The client
 * tester must also keep retrying for the retry time it was given before it gives up. The URL test
 * checks how a protocol, host and port are split from an address.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ConnectivityTesterTest {

	@Test
	void openPortIsReachableAndClosedPortIsNot() throws Exception {
		int closedPort;
		// Binding to port 0 lets the system pick a free port; closing the socket leaves a port
		// where nothing listens.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = closed.getLocalPort();
		}
		try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			int port = open.getLocalPort();
			// A fourth argument of 0 is used for both testers on the open port.
			assertTrue(ConnectivityTester.isReachable("127.0.0.1", port, 5000, 0).isReachable());
			assertTrue(ClientConnectivityTester.isReachable("127.0.0.1", port, 5000, 0).isReachable());
		}
		ConnectivityTester.ConnectivityTestResult result = ConnectivityTester.isReachable("127.0.0.1", closedPort, 5000, 0);
		assertFalse(result.isReachable());
		// A failed check keeps the exception that caused it.
		assertInstanceOf(ConnectException.class, result.getException());
		ClientConnectivityTester.ConnectivityTestResult clientResult =
				ClientConnectivityTester.isReachable("127.0.0.1", closedPort, 1000, 1200);
		assertFalse(clientResult.isReachable());
		assertTrue(clientResult.getDuration() >= 1000, "retried until the retry duration passed");
		assertInstanceOf(ConnectException.class, clientResult.getException());
	}

	@Test
	void protocolHostAndPortAreParsedFromUrls() throws Exception {
		// Parts missing from the address come back as null.
		assertArrayEquals(new String[] { "https", "backup.example", "4285" },
				ConnectivityTester.parseProtocolHostAndPort("https://backup.example:4285/console"));
		assertArrayEquals(new String[] { null, "backup.example", null },
				ConnectivityTester.parseProtocolHostAndPort("backup.example"));
		// An IPv6 host keeps its brackets.
		assertArrayEquals(new String[] { null, "[::1]", "80" }, ConnectivityTester.parseProtocolHostAndPort("[::1]:80"));
	}
}
