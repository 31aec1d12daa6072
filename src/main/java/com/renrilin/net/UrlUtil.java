package com.renrilin.net;

import com.renrilin.utils.LangUtils;
import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * URL specific utilities.
 */
public class UrlUtil {
	private static final Pattern RELATIVE_URL_REGEX = Pattern.compile("^(?!.*:\\d*//|//|www\\.|.*:\\\\).*");

	/**
	 * Copy the contents of a request's requestURI and queryString
	 * to a string builder. This is useful for things like the "original url"
	 * in a forward request.
	 *
	 * @param httpreq a request to copy
	 * @return the requestURI and queryString
	 */
	public static StringBuilder copyURIandQueryString(HttpServletRequest httpreq) {
		StringBuilder builder = new StringBuilder(httpreq.getRequestURI());
		// With no query string, no "?" is added. For example, "/a" plus "b=1" gives "/a?b=1".
		if (httpreq.getQueryString() != null) {
			builder.append("?");
			builder.append(httpreq.getQueryString());
		}
		return builder;
	}

	/**
	 * This is just like {@link HttpServletResponse#sendRedirect(String)}; the only difference is
	 * it also sanitizes the URL.
	 *
	 * @see #sanitizeStringForHttpHeader(String)
	 * @param response an http response to use for the redirect
	 * @param redirectURL a redirect URL
	 * @throws IOException if an I/O error occurs while redirecting the response
	 */
	public static void sendRedirect(HttpServletResponse response, String redirectURL) throws IOException {
		// Sanitizing comes first, so control characters and encoded CR/LF are gone before the URL
		// is encoded and sent as a header.
		redirectURL = sanitizeStringForHttpHeader(redirectURL);
		redirectURL = response.encodeRedirectURL(redirectURL);
		response.sendRedirect(redirectURL);
	}

	/**
	 * Use HTTP to perform a permanent (301) redirect. This simply
	 * sets the {@code Location} header and status code and makes sure it gets sent.
	 *
	 * @see #sanitizeStringForHttpHeader(String)
	 * @param response an http response
	 * @param newLocation a new location to use for the requested resource
	 * @throws IOException if an I/O error occurs while redirecting the response
	 */
	public static void movePermanently(HttpServletResponse response, String newLocation) throws IOException {
		String cleanLocation = sanitizeStringForHttpHeader(newLocation);
		cleanLocation = response.encodeRedirectURL(cleanLocation);
		response.setHeader("Location", cleanLocation);
		// The status is set after the header and the buffer is flushed, which commits the 301
		// response.
		response.setStatus(301);
		response.flushBuffer();
	}

	/**
	 * Validates a URL if it is a valid URL based on a simple regex,
	 * not-necessarily definitive,
	 * and throws {@link IllegalArgumentException} if the URL is not valid.
	 *
	 * The following requirements must be met to be considered relative:
	 * <ul>
	 * <li>protocol is not specified, indicated by the absence of a leading ':'
	 * and two forward slashes.
	 * <li>no ':' followed by '\' is used in place of "://"
	 * <li>domain name has not been specified, resolving to google.com will not work
	 * </ul>
	 *
	 * Examples of valid relative urls: "files/223129/baloney.avi", "/admin/",
	 *   "/license/validate?licenseKey=someGUID"
	 *
	 * @param url a URL to validate for relativeness
	 */
	public static void validateRelativeUrl(String url) {
		// A null URL passes without error.
		if (url != null && !RELATIVE_URL_REGEX.matcher(url).matches()) {
			throw new IllegalArgumentException("The given URL is not a relative URL: " + url);
		}
	}

	/**
	 * Takes a url and determines the corresponding SSL/https url for the port.
	 *
	 * @param url a URL that is straight URL or references SSL port, e.g. http://ip:[port] or https://ip:[port]
	 * @return The corresponding https/SSL url or the original string
	 *
	 * @throws IllegalArgumentException if the given url is not valid
	 */
	public static String toSecureUrl(String url) {
		// Input with no value is returned unchanged.
		if (!LangUtils.hasValue(url)) {
			return url;
		}

		URL parsedUrl;
		try {
			parsedUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Error parsing url " + url, e);
		}

		int securePort;
		int urlPort = parsedUrl.getPort();

		// (urlPort - 80) % 100 - divide 80,180,280 and see if remainder is zero
		if (urlPort == 80) {
			securePort = 443;
		} else if ((urlPort - 80) % 100 == 0) {
			securePort = urlPort + 5;
		} else {
			// XXX should throw exception here?
			securePort = urlPort;
		}

		URL secureUrl;
		try {
			// getFile keeps the path and query, but the fragment is dropped.
			secureUrl = new URL("https", parsedUrl.getHost(), securePort, parsedUrl.getFile());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		return secureUrl.toString();
	}

	/**
	 * Removes any %0A (LF) or %0D (CR) chars from the input, which could allow
	 * an attacker to inject custom headers and perform header injection attacks.
	 *
	 * Also removes any ISO control chars; this could be reconsidered if (for some crazy reason)
	 * we need to <em>send</em> an HTTP header with control chars but within reason they are shouldn't be used.
	 *
	 * @param url a url to sanitize
	 * @return a "safe" URL
	 */
	public static String sanitizeStringForHttpHeader(String url) {
		// Control characters go first, then encoded CR and LF in both letter cases, so "a%0D%0Ab"
		// becomes "ab".
		url = CharMatcher.javaIsoControl().removeFrom(url);
		url = url.replaceAll("%0D", ""); // carriage return
		url = url.replaceAll("%0A", ""); // line feed
		url = url.replaceAll("%0d", ""); // carriage return
		url = url.replaceAll("%0a", ""); // line feed
		return url;
	}
}
