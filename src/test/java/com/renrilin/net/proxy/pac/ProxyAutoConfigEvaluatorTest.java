/*
 * Checks that the PAC evaluator runs a script's FindProxyForURL with the standard PAC helper
 * functions and turns the returned string into an ordered list of proxy addresses or DIRECT. It
 * also checks that a missing, failing or unusable script gives an empty list. Each call passes the
 * file path, the URL and the host, so one evaluator instance serves a file that changes between
 * calls.
 */
package com.renrilin.net.proxy.pac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.google.common.net.HostAndPort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyAutoConfigEvaluatorTest {

	private static final ProxyAddressOrDirect P1 = ProxyAddressOrDirect.proxy(HostAndPort.fromString("p1.example:3128"));
	/**
	 * No port is given, so the expected value for 'PROXY p2.example' carries none either.
	 */
	private static final ProxyAddressOrDirect P2 = ProxyAddressOrDirect.proxy(HostAndPort.fromString("p2.example"));

	@Test
	void helperFunctionsDecideAndAnswerIsParsedInOrder(@TempDir Path dir) throws Exception {
		Path pac = dir.resolve("proxy.pac");
		Files.writeString(pac, String.join("\n",
				"function FindProxyForURL(url, host) {",
				"  if (localHostOrDomainIs(host, 'www.example.net') && dnsDomainLevels(host) == 0) return 'PROXY p2.example';",
				"  if (isPlainHostName(host) || dnsDomainIs(host, '.corp.example')) return 'DIRECT';",
				"  if (shExpMatch(url, 'http://*.example.org/a?c*')) return 'SOCKS s.example:1080; PROXY p1.example:3128; HTTPS h.example:443; proxy p2.example ; DIRECT';",
				"  if (isInNet(host, '10.1.0.0', '255.255.0.0')) return 'PROXY p1.example:3128';",
				"  if (dateRange('JAN', 1990, 'DEC', 2000) || weekdayRange('FRI', 'THU') == false || timeRange(25)) return 'PROXY p1.example:3128';",
				"  if (weekdayRange('SUN', 'SAT') && dateRange(1, 31) && timeRange(0, 24)) return 'PROXY bad:port; DIRECT';",
				"  return null;",
				"}"));
		ProxyAutoConfigEvaluator evaluator = new ProxyAutoConfigEvaluator();

		assertEquals(List.of(P2), evaluator.getProxies(pac, "http://www/", "www"));
		assertEquals(List.of(ProxyAddressOrDirect.direct()), evaluator.getProxies(pac, "http://intranet/", "intranet"));
		assertEquals(List.of(ProxyAddressOrDirect.direct()), evaluator.getProxies(pac, "http://a.corp.example/", "a.corp.example"));
		assertEquals(List.of(P1), evaluator.getProxies(pac, "http://10.1.2.3/", "10.1.2.3"));
		// The '?' matches the 'b' of '/abc'. Of the five entries only the PROXY and DIRECT ones
		// are kept, in order, and the lower-case 'proxy' with stray spaces is still read.
		assertEquals(List.of(P1, P2, ProxyAddressOrDirect.direct()),
				evaluator.getProxies(pac, "http://x.example.org/abc", "x.example.org"));
		// The host falls outside the isInNet mask. The first date and time line is expected to be
		// false and the catch-all second line true, and the unparsable 'bad:port' entry is
		// dropped, leaving only DIRECT.
		assertEquals(List.of(ProxyAddressOrDirect.direct()), evaluator.getProxies(pac, "http://10.2.0.1/xyz", "10.2.0.1"));
	}

	@Test
	void unusablePacFileGivesNoProxies(@TempDir Path dir) throws Exception {
		ProxyAutoConfigEvaluator evaluator = new ProxyAutoConfigEvaluator();
		Path pac = dir.resolve("proxy.pac");
		// The file does not exist yet.
		assertEquals(List.of(), evaluator.getProxies(pac, "http://a/", "a"));
		Files.writeString(pac, "function FindProxyForURL(url, host) { return java.lang.System.getProperty('user.home'); }");
		assertEquals(List.of(), evaluator.getProxies(pac, "http://a/", "a"));
		Files.writeString(pac, "function FindProxyForURL(url, host) { return 'SOCKS5 s:1'; }");
		// Moves the timestamp ahead so the rewritten script does not share the previous version's
		// modification time.
		Files.setLastModifiedTime(pac, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertEquals(List.of(), evaluator.getProxies(pac, "http://a/", "a"));
	}
}
