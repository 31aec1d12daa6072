/*
 * Tests the address helpers: classifying wildcard and loopback hosts, validating host-and-port
 * strings under the optional flags, comparing addresses, building and rewriting host-and-port
 * text, and turning URLs into https. It also checks that a relative URL stays relative and that
 * text is cleaned before it goes into an HTTP header. Each assertion uses a fixed string, so the
 * cases can be read straight from the code.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.HostAndPort;

import java.net.InetSocketAddress;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** InetAddressUtil, HostAndPortUtil, UrlUtil and PortMapping. */
class InetAddressUtilTest {

	@Test
	void addressesAreClassifiedValidatedAndCompared() {
		assertTrue(InetAddressUtil.isWildcardAddress("::") && InetAddressUtil.isWildcardAddress("0.0.0.0"));
		assertFalse(InetAddressUtil.isWildcardAddress("localhost"));
		// Any 127.x address and the name localhost count as loopback.
		assertTrue(InetAddressUtil.isLoopbackAddress("localhost") && InetAddressUtil.isLoopbackAddress("127.0.0.5"));
		assertFalse(InetAddressUtil.isLoopbackAddress("backup.example"));
		assertEquals("fe80::1", InetAddressUtil.removeScopeId("fe80::1%eth0"));
		// An IPv6 address with a numeric scope id still counts as a valid IP.
		assertTrue(InetAddressUtil.isValidIP("fe80::1%11"));

		// A plain address must include a port to be valid.
		assertTrue(InetAddressUtil.isValidAddress("backup.example:4282"));
		assertFalse(InetAddressUtil.isValidAddress("backup.example"));
		// The wildcard address is refused by default, and accepted by the three-argument form with
		// true, true.
		assertFalse(InetAddressUtil.isValidAddress("0.0.0.0:4282"));
		assertTrue(InetAddressUtil.isValidAddress("0.0.0.0:4282", true, true));
		assertFalse(InetAddressUtil.isValidAddress("127.0.0.1:4282", true, false, false));
		// A protocol prefix is refused unless the five-argument form with these flags is used.
		assertFalse(InetAddressUtil.isValidAddress("https://backup.example:443"));
		assertTrue(InetAddressUtil.isValidAddress("https://backup.example:443", true, false, true, true));
		assertFalse(InetAddressUtil.isValidAddress("bad_host!:80"));
		assertEquals("localhost", InetAddressUtil.convertLoopbackAddress("::1"));
		// Spaces around the host and port are removed.
		assertEquals("10.0.0.1:80", InetAddressUtil.getTrimmedHostPort(" 10.0.0.1 : 80"));

		// The two IPv6 forms name the same address, so they compare equal.
		assertTrue(InetAddressUtil.areAddressesEqual("[::1]:80", "[0:0:0:0:0:0:0:1]:80"));
		assertFalse(InetAddressUtil.areAddressesEqual("10.0.0.1:80", "10.0.0.1:81"));
		// A missing port makes two addresses unequal even when the hosts match.
		assertFalse(InetAddressUtil.areAddressesEqual("10.0.0.1:80", "10.0.0.1"));
		assertFalse(InetAddressUtil.areAddressesEqual("host.example", "10.0.0.1"));
		assertTrue(InetAddressUtil.areAddressesEqual("Host.example:1", "Host.example:1"));
		// Blank addresses are never equal, even to each other.
		assertFalse(InetAddressUtil.areAddressesEqual(" ", " "));

		// 65535 is the highest valid port; 65536 throws InvalidPortException.
		assertEquals(65535, InetAddressUtil.requireValidPort(65535));
		assertThrows(InvalidPortException.class, () -> InetAddressUtil.requireValidPort(65536));
	}

	@Test
	void hostAndPortStringsAreBuiltAndRewritten() {
		// The scope id is dropped and the IPv6 host is put in brackets.
		assertEquals("[fe80::1]:4282", HostAndPortUtil.from(InetSocketAddress.createUnresolved("fe80::1%en0", 4282)));
		assertEquals("backup.example:80", HostAndPortUtil.from("backup.example", 80));
		assertEquals("fe80::1", HostAndPortUtil.getHostText("fe80::1%en0"));
		assertEquals(Optional.empty(), HostAndPortUtil.getPort("backup.example"));
		assertEquals("backup.example:4285", HostAndPortUtil.addressHasPortOrElseAddPort("backup.example", 4285));
		// An address that already has a port keeps it, and the default is not used.
		assertEquals("backup.example:1", HostAndPortUtil.addressHasPortOrElseAddPort("backup.example:1", 4285));
		// The new IPv6 host is bracketed and the old port 1 is kept.
		assertEquals("[::2]:1", HostAndPortUtil.swapHostPortion("backup.example:1", "::2"));
		assertEquals(HostAndPort.fromParts("localhost", 9), HostAndPortUtil.normalizeLocalhostRepresentation(
				HostAndPort.fromParts("127.0.0.1", 9)));
		assertEquals(HostAndPort.fromHost("x"), HostAndPortUtil.swapHost(HostAndPort.fromHost("y"), "x"));
		// A host without a port cannot become a resolved socket address.
		assertThrows(IllegalArgumentException.class,
				() -> HostAndPortUtil.toResolvedSocketAddress(HostAndPort.fromHost("127.0.0.1")));
	}

	@Test
	void urlsAreMadeSecureValidatedAndSanitized() {
		// http becomes https, with 4280 mapped to 4285 and 80 to 443; an https URL is kept as it
		// is.
		assertEquals("https://backup.example:4285/console?x=1", UrlUtil.toSecureUrl("http://backup.example:4280/console?x=1"));
		assertEquals("https://backup.example:443/", UrlUtil.toSecureUrl("http://backup.example:80/"));
		assertEquals("https://backup.example:8443/a", UrlUtil.toSecureUrl("https://backup.example:8443/a"));
		assertThrows(IllegalArgumentException.class, () -> UrlUtil.toSecureUrl("not a url"));
		UrlUtil.validateRelativeUrl("/license/validate?licenseKey=abc");
		// Absolute URLs, protocol-relative URLs, bare host names and Windows paths are all
		// refused.
		for (String absolute : new String[] { "http://evil.example/", "//evil.example", "www.evil.example", "c:\\x" }) {
			assertThrows(IllegalArgumentException.class, () -> UrlUtil.validateRelativeUrl(absolute));
		}
		// Both the percent-encoded and the raw CR and LF are removed, so the header text stays on
		// one line.
		assertEquals("/a?b=cSet-Cookie:x", UrlUtil.sanitizeStringForHttpHeader("/a?b=c%0d%0ASet-Cookie:x\r\n"));
		assertEquals("PortMapping[internalPort = 1, externalPort = 2, lifetimeSeconds = 3]",
				new PortMapping(1, 2, 3).toString());
	}
}
