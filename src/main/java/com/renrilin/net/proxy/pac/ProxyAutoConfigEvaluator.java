/*
 * Chooses proxies for a URL by running a PAC script. getProxies is the one entry point: it gets an
 * engine from getScript, calls FindProxyForURL and hands the answer string to parse. parse turns
 * each semicolon-separated entry into a ProxyAddressOrDirect. A Nashorn engine holding the helper
 * functions and the file's script is cached with the file's path and modification time, and
 * rebuilt when either changes. A Dns object is bound into the engine so the script's name lookups
 * run in Java.
 */
package com.renrilin.net.proxy.pac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Locale;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Evaluates a proxy auto-config (PAC) file: runs its FindProxyForURL(url, host) with the standard PAC helper functions
 * and turns the answer ("PROXY host:port; DIRECT") into the list of ways to try, in order. Entries that the Apache
 * HttpClient cannot use (SOCKS, HTTPS proxies) are skipped. A PAC file that cannot be read or run gives an empty list.
 * The script of the last file is kept until the file changes; one evaluation runs at a time.
 */
public class ProxyAutoConfigEvaluator {

	private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigEvaluator.class);

	private static final String FIND_PROXY_FOR_URL = "FindProxyForURL";
	/**
	 * The Dns instance is bound under this global name, and the helper functions call it as
	 * __pacDns, so the two names must match.
	 */
	private static final String DNS_BINDING = "__pacDns";

	/** The standard PAC helper functions; name resolution is handed to {@link Dns}. */
	private static final String PAC_HELPERS = """
			function dnsResolve(host) { var ip = __pacDns.resolve(String(host)); return ip == null ? null : String(ip); }
			function myIpAddress() { return String(__pacDns.myIpAddress()); }
			function isPlainHostName(host) { return String(host).indexOf('.') < 0; }
			function dnsDomainIs(host, domain) {
				host = String(host).toLowerCase(); domain = String(domain).toLowerCase();
				return host.length >= domain.length && host.substring(host.length - domain.length) == domain;
			}
			function localHostOrDomainIs(host, hostdom) {
				host = String(host).toLowerCase(); hostdom = String(hostdom).toLowerCase();
				return host == hostdom || (isPlainHostName(host) && hostdom.indexOf(host + '.') == 0);
			}
			function isResolvable(host) { return dnsResolve(host) != null; }
			function dnsDomainLevels(host) { return String(host).split('.').length - 1; }
			function convert_addr(ip) {
				var p = String(ip).split('.');
				return (((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff)) >>> 0;
			}
			function isInNet(host, pattern, mask) {
				var ip = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) ? host : dnsResolve(host);
				if (ip == null || ip.indexOf('.') < 0) return false;
				var m = convert_addr(mask);
				return ((convert_addr(ip) & m) >>> 0) == ((convert_addr(pattern) & m) >>> 0);
			}
			function shExpMatch(str, exp) {
				var re = String(exp).replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&').replace(/\\*/g, '.*').replace(/\\?/g, '.');
				return new RegExp('^' + re + '$').test(String(str));
			}
			function __pacArgs(args) {
				var a = Array.prototype.slice.call(args);
				var gmt = a.length > 0 && String(a[a.length - 1]).toUpperCase() == 'GMT';
				if (gmt) a.pop();
				return { args: a, gmt: gmt, now: new Date() };
			}
			function __pacInRange(start, value, end) { return start <= end ? start <= value && value <= end : value >= start || value <= end; }
			var __pacDays = ['SUN', 'MON', 'TUE', 'WED', 'THU', 'FRI', 'SAT'];
			var __pacMonths = ['JAN', 'FEB', 'MAR', 'APR', 'MAY', 'JUN', 'JUL', 'AUG', 'SEP', 'OCT', 'NOV', 'DEC'];
			function weekdayRange() {
				var p = __pacArgs(arguments);
				var today = p.gmt ? p.now.getUTCDay() : p.now.getDay();
				var first = __pacDays.indexOf(String(p.args[0]).toUpperCase());
				var last = p.args.length > 1 ? __pacDays.indexOf(String(p.args[1]).toUpperCase()) : first;
				return first >= 0 && last >= 0 && __pacInRange(first, today, last);
			}
			function dateRange() {
				var p = __pacArgs(arguments);
				var n = p.now;
				var current = { day: p.gmt ? n.getUTCDate() : n.getDate(), month: p.gmt ? n.getUTCMonth() : n.getMonth(),
					year: p.gmt ? n.getUTCFullYear() : n.getFullYear() };
				function part(arg) {
					var month = __pacMonths.indexOf(String(arg).toUpperCase());
					if (month >= 0) return { field: 'month', value: month };
					var v = parseInt(arg, 10);
					return v < 32 ? { field: 'day', value: v } : { field: 'year', value: v };
				}
				function key(parts, date) {
					var k = 0, weights = { year: 10000, month: 100, day: 1 };
					for (var i = 0; i < parts.length; i++) k += weights[parts[i].field] * (date ? date[parts[i].field] : parts[i].value);
					return k;
				}
				var parts = p.args.map(part);
				if (parts.length == 1) return current[parts[0].field] == parts[0].value;
				if (parts.length % 2 != 0) return false;
				var start = parts.slice(0, parts.length / 2), end = parts.slice(parts.length / 2);
				return __pacInRange(key(start), key(start, current), key(end));
			}
			function timeRange() {
				var p = __pacArgs(arguments);
				var n = p.now;
				var a = p.args.map(function (x) { return parseInt(x, 10); });
				var h = p.gmt ? n.getUTCHours() : n.getHours(), m = p.gmt ? n.getUTCMinutes() : n.getMinutes();
				var s = p.gmt ? n.getUTCSeconds() : n.getSeconds();
				var now = h * 3600 + m * 60 + s;
				if (a.length == 1) return h == a[0];
				if (a.length == 2) return a[0] <= a[1] ? a[0] <= h && h < a[1] : h >= a[0] || h < a[1];
				if (a.length == 4) return __pacInRange(a[0] * 3600 + a[1] * 60, now, a[2] * 3600 + a[3] * 60);
				if (a.length == 6) return __pacInRange(a[0] * 3600 + a[1] * 60 + a[2], now, a[3] * 3600 + a[4] * 60 + a[5]);
				return false;
			}
			""";

	/**
	 * These fields cache the last built engine, keyed by path and modification time. They are
	 * touched only inside the synchronized getProxies, which also keeps the shared engine to one
	 * caller at a time.
	 */
	private Path loadedPacFile;
	private FileTime loadedModifiedTime;
	private Invocable loadedScript;

	public ProxyAutoConfigEvaluator() {
	}

	/**
	 * @return the proxies to try, in order, for the url; empty if the PAC file cannot be evaluated
	 */
	public synchronized List<ProxyAddressOrDirect> getProxies(Path pacFile, String url, String host) {
		try {
			// A missing or unreadable file shows up here as an IOException from getScript. A null
			// answer from the script gives an empty list, not DIRECT.
			Object result = getScript(pacFile).invokeFunction(FIND_PROXY_FOR_URL, url, host);
			log.debug("PAC file {} gave '{}' for url={}, host={}", pacFile, result, url, host);
			return result == null ? ImmutableList.of() : parse(result.toString());
		} catch (IOException | ScriptException | NoSuchMethodException | RuntimeException e) {
			log.warnWithDebugStack("Unable to evaluate PAC file {} for url={}: {}", e, pacFile, url, e.toString());
			return ImmutableList.of();
		}
	}

	private Invocable getScript(Path pacFile) throws IOException, ScriptException {
		FileTime modifiedTime = Files.getLastModifiedTime(pacFile);
		// The engine is rebuilt when nothing is cached, a different path is asked for, or the same
		// file has a new modification time. An edit that keeps the timestamp is not picked up.
		if (loadedScript == null || !pacFile.equals(loadedPacFile) || !modifiedTime.equals(loadedModifiedTime)) {
			// --no-java and a class filter that rejects every name keep the script away from Java
			// classes; only the bound Dns object is visible to it.
			ScriptEngine engine = new NashornScriptEngineFactory()
					.getScriptEngine(new String[] { "--no-java" }, ProxyAutoConfigEvaluator.class.getClassLoader(),
							className -> false);
			// This binding must exist before FindProxyForURL runs, because dnsResolve,
			// isResolvable, isInNet and myIpAddress call through it.
			engine.put(DNS_BINDING, new Dns());
			// The helpers are evaluated first so the PAC file can use them at top level. A
			// function of the same name declared by the file replaces the helper.
			engine.eval(PAC_HELPERS);
			engine.eval(new String(Files.readAllBytes(pacFile), StandardCharsets.UTF_8));
			// The cache fields change only after both evaluations succeed. If either one throws,
			// the old modification time stays cached, so the next call sees a mismatch and tries
			// the file again.
			loadedScript = (Invocable) engine;
			loadedPacFile = pacFile;
			loadedModifiedTime = modifiedTime;
		}
		return loadedScript;
	}

	/**
	 * Example: "PROXY a:8080; SOCKS s:1080; DIRECT" gives [PROXY a:8080, DIRECT] in that order;
	 * the SOCKS entry is logged and dropped.
	 */
	static List<ProxyAddressOrDirect> parse(String findProxyResult) {
		ImmutableList.Builder<ProxyAddressOrDirect> proxies = ImmutableList.builder();
		for (String entry : findProxyResult.split(";")) {
			// With a limit of 2, the entry splits only on the first run of whitespace, into the
			// keyword and the rest. "PROXY a:8080" gives two parts, and "DIRECT" gives one.
			String[] parts = entry.trim().split("\\s+", 2);
			String type = parts[0].toUpperCase(Locale.ROOT);
			// A blank entry, such as the one between ";;", yields an empty keyword and is skipped
			// without a log line.
			if (type.isEmpty()) {
				continue;
			}
			if (type.equals("DIRECT")) {
				proxies.add(ProxyAddressOrDirect.direct());
			} else if ((type.equals("PROXY") || type.equals("HTTP")) && parts.length == 2) {
				try {
					// A host with no port is accepted. A bad port such as "a:x" throws
					// IllegalArgumentException, which drops only that entry.
					proxies.add(ProxyAddressOrDirect.proxy(HostAndPort.fromString(parts[1].trim())));
				} catch (IllegalArgumentException e) {
					log.warn("Skipping malformed PAC proxy entry '{}'", entry.trim());
				}
			} else {
				log.debug("Skipping PAC entry the HTTP client cannot use: '{}'", entry.trim());
			}
		}
		return proxies.build();
	}

	/**
	 * Name resolution for the PAC helper functions.
	 */
	public static final class Dns {

		/**
		 * An IPv4 address is preferred because convert_addr and isInNet only handle dotted quads.
		 * Otherwise the first address, possibly IPv6, is returned. An unknown host gives null,
		 * which makes isResolvable false.
		 */
		public String resolve(String host) {
			try {
				InetAddress[] addresses = InetAddress.getAllByName(host);
				for (InetAddress address : addresses) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
				return addresses.length > 0 ? addresses[0].getHostAddress() : null;
			} catch (UnknownHostException e) {
				return null;
			}
		}

		public String myIpAddress() {
			try {
				return InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				// Falling back to the loopback address means the script's myIpAddress gets a
				// string even when the local host name does not resolve.
				return "127.0.0.1";
			}
		}
	}
}
