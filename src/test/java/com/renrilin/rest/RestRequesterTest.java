package com.renrilin.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.net.BasicAuthUtils;
import com.renrilin.net.EndpointCredentials;
import com.renrilin.net.EndpointLoginAuthenticator;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.HostAndPort;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestRequesterTest {

	/**
	 * The fields mirror the keys of the map the echo handler writes, so each echoed response
	 * deserializes into it one field per key.
	 */
	public static class Echo {
		public String via, method, uri, auth, cookie, contentType, body;
	}

	/**
	 * Both servers are replaced by fresh ones before every test.
	 */
	private HttpServer origin;
	private HttpServer proxy;

	@BeforeEach
	void startServers() throws IOException {
		origin = start("origin");
		proxy = start("proxy");
	}

	@AfterEach
	void stopServers() {
		origin.stop(0);
		proxy.stop(0);
	}

	/** A server on 127.0.0.1 that answers with what it received; "proxy" answers proxied requests itself. */
	private static HttpServer start(String via) throws IOException {
		// Port 0 lets the OS pick a free port, so runs do not collide; a backlog of 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Routes match on the path suffix so that they also work under the /api prefix.
			if (path.endsWith("/file")) {
				reply(exchange, 200, "application/octet-stream", "file content".getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/missing")) {
				// The 404 body is a JSON array of name/description objects, which getError is
				// expected to read.
				reply(exchange, 404, "application/json", "[{\"name\":\"NOT_FOUND\",\"description\":\"no such item\"}]".getBytes());
			} else {
				// LinkedHashMap keeps the keys in insertion order, so the echoed JSON has a fixed
				// order.
				Map<String, String> echo = new LinkedHashMap<>();
				echo.put("via", via);
				echo.put("method", exchange.getRequestMethod());
				// A request that arrives through the proxy server carries the absolute origin URL
				// here; the failover test relies on this.
				echo.put("uri", exchange.getRequestURI().toString());
				echo.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
				echo.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
				echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
				echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// Every echo sets a cookie and an Etag so that the client's header and cookie
				// accessors have something to read.
				exchange.getResponseHeaders().add("Set-Cookie", "token=abc123; Path=/");
				exchange.getResponseHeaders().add("Etag", "v1");
				reply(exchange, 200, "application/json", new ObjectMapper().writeValueAsBytes(echo));
			}
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		// Giving the exact non-zero length makes the server send a fixed Content-Length instead of
		// a chunked body.
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static HostAndPort address(HttpServer server) {
		return HostAndPort.fromParts("127.0.0.1", server.getAddress().getPort());
	}

	@Test
	void restCallsCarryMethodsParametersBodiesAuthAndCookies(@TempDir Path dir) throws Exception {
		// The URL and API prefixes go in front of each request path; the default username and
		// password become a basic Authorization header unless a request chooses other
		// authentication.
		RestRequester rest = RestRequester.newBuilder("test-agent").urlPrefix(url(origin)).apiPrefix("/api")
				.defaultUsername("alice").defaultPassword("secret").build();

		// {id} is filled from pathParameter, and the space in "a b" is encoded as '+', giving
		// /api/items/7?q=a+b.
		RestHttpResponse get = rest.get("/items/{id}").pathParameter("id", 7).queryParameter("q", "a b")
				.cookie(new Cookie("session", "s1")).execute();
		get.assertOK();
		Echo echo = get.getBody(Echo.class);
		assertEquals("GET /api/items/7?q=a+b", echo.method + " " + echo.uri);
		assertEquals("session=s1", echo.cookie);
		// The echoed header is decoded back into its username and password to check the default
		// credentials were sent.
		BasicAuthUtils.UsernamePassword user = BasicAuthUtils.fromAuthorizationHeader(echo.auth).get();
		assertEquals("alice:secret", user.getUsername() + ":" + user.getPassword());
		assertEquals("v1", get.getHeader("Etag"));
		assertEquals("abc123", get.getCookie("token").getValue());

		// bearerAuth replaces the default basic credentials, and a Map body is sent as JSON with
		// an application/json content type.
		echo = rest.post("/items").bearerAuth("tok").body(Map.of("name", "x")).execute().getBody(Echo.class);
		assertEquals("POST Bearer tok {\"name\":\"x\"}", echo.method + " " + echo.auth + " " + echo.body);
		assertTrue(echo.contentType.startsWith("application/json"));

		// pathParameter with only a value appends it as a segment (/items/8); endpointAuth writes
		// the computer id and login hash into a header that EndpointLoginAuthenticator parses
		// back.
		echo = rest.put("/items").pathParameter("8").endpointAuth(42L, "hash", 1000L).body(List.of(1)).execute()
				.getBody(Echo.class);
		EndpointCredentials credentials = new EndpointLoginAuthenticator().fromAuthorizationHeader(echo.auth).get();
		assertEquals("PUT /api/items/8 [1] 42 hash", echo.method + " " + echo.uri + " " + echo.body + " "
				+ credentials.getComputerGuid() + " " + credentials.getLoginHash());

		// noAuthentication drops the default credentials; each verb should reach the server
		// unchanged.
		for (String method : List.of("PATCH", "DELETE", "OPTIONS")) {
			RestRequester.RequestBuilder request = method.equals("PATCH") ? rest.patch("/x")
					: method.equals("DELETE") ? rest.delete("/x") : rest.options("/x");
			assertEquals(method, request.noAuthentication().execute().getBody(Echo.class).method);
		}

		// A 404 comes back as a response, not as an exception; assertOK then throws
		// IllegalStateException while assertNotFound passes.
		RestHttpResponse missing = rest.get("/missing").execute();
		assertEquals(404, missing.getStatus());
		missing.assertNotFound();
		assertThrows(IllegalStateException.class, missing::assertOK);
		assertEquals("no such item", missing.getError().description);

		// The sub directory does not exist yet, so download is expected to create the parent
		// directories of the target file.
		Path out = dir.resolve("sub/out.bin");
		assertEquals(200, rest.download("/file", out.toString()).execute().getStatus());
		assertEquals("file content", Files.readString(out));
	}

	@Test
	void requestGoesThroughFirstWorkingProxy() throws Exception {
		// Binding port 0 and then closing the socket leaves a local port with nothing listening,
		// so connections to it are refused.
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		// The proxy list is tried in order: the dead proxy fails, the proxy server answers, and
		// direct is never reached.
		RestRequester rest = RestRequester.newBuilder().urlPrefix(url(origin)).skipDefaultBasicAuth()
				.proxyAddresses(List.of(ProxyAddressOrDirect.proxy(HostAndPort.fromParts("127.0.0.1", deadPort)),
						ProxyAddressOrDirect.proxy(address(proxy)), ProxyAddressOrDirect.direct()))
				.build();
		Echo echo = rest.get("/a").execute().getBody(Echo.class);
		// A via value of "proxy" together with the absolute origin URL shows that the second entry
		// carried the request.
		assertEquals("proxy " + url(origin) + "/a", echo.via + " " + echo.uri);

		RestRequester onlyDead = RestRequester.newBuilder().urlPrefix(url(origin)).skipDefaultBasicAuth()
				.proxyAddresses(List.of(ProxyAddressOrDirect.proxy(HostAndPort.fromParts("127.0.0.1", deadPort))))
				.build();
		// With only the dead proxy and no direct fallback, every route fails and
		// RequestFailedException surfaces.
		assertThrows(RestRequester.RequestFailedException.class, () -> onlyDead.get("/a").execute());
	}

	@Test
	void pacFileChoosesBetweenProxyAndDirect(@TempDir Path dir) throws Exception {
		Path pac = dir.resolve("proxy.pac");
		// The script sends /viaproxy/ URLs on loopback hosts to a list of SOCKS, then the proxy
		// server, then DIRECT, and sends everything else direct; the test expects the SOCKS entry
		// to be passed over and the proxy server to answer.
		Files.writeString(pac, "function FindProxyForURL(url, host) {\n"
				+ "  if (shExpMatch(url, '*/viaproxy/*') && isInNet(host, '127.0.0.0', '255.0.0.0'))\n"
				+ "    return 'SOCKS 127.0.0.1:1; PROXY " + address(proxy) + "; DIRECT';\n"
				+ "  return 'DIRECT';\n}\n");
		RestRequester rest = RestRequester.newBuilder().urlPrefix(url(origin)).skipDefaultBasicAuth()
				.proxyAutoConfigFile(pac).build();

		assertEquals("proxy", rest.get("/viaproxy/a").execute().getBody(Echo.class).via);
		assertEquals("origin", rest.get("/direct/a").execute().getBody(Echo.class).via);
		// A PAC file and an explicit proxy list together are refused when the requester is built.
		assertThrows(IllegalStateException.class, () -> RestRequester.newBuilder().urlPrefix(url(origin))
				.proxyAutoConfigFile(pac).proxyAddresses(List.of(ProxyAddressOrDirect.direct())).build());
	}
}
