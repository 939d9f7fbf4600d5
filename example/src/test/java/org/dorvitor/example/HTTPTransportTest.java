/*
 * Checks what the example's HTTP transport, joined to the bridge of org.dorvitor.http.transport,
 * answers over the wire. Each test registers endpoints in the application space, starts the
 * fixture and sends real requests. The tests cover served files and endpoint text, conditional
 * GET, cache headers, redirects from two kinds of response metadata, serialised failures and
 * exception handlers, Basic authentication from an htaccess setup, and the request count that is
 * logged on stop.
 */
package org.dorvitor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.dorvitor.http.transport.HTTPBridgeOverlayConfig;
import org.dorvitor.http.transport.HTTPTransportEndpoint;
import org.dorvitor.http.transport.representation.HTTPBridgeOverlay;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.servlet.http.HTTPRequestSpace;
import org.dorvitor.servlet.http.rep.IHttpRedirect;
import org.dorvitor.servlet.http.rep.RepHttpRedirect;
import org.dorvitor.urii.impl.DorviTorException;
import org.junit.Test;

/** The transport with the bridge of org.dorvitor.http.transport, as the example joins them. */
public class HTTPTransportTest extends HTTPFixture {
	/**
	 * Default setup: the plain Jetty file, bridge.xml, the transport's own overlay and no
	 * exception handler.
	 */
	private void start() throws Exception {
		start("example/jetty.xml", HTTPExample.read("example/bridge.xml"), new HTTPBridgeOverlay(), null);
	}

	@Test
	public void servesTheApplicationSpace() throws Exception {
		// Registered before start so the bridge can route /text to it; the test expects the bridge
		// to add charset utf-8 to the text/plain type.
		mApplication.addEndpoint("res:/text", (aElementId, aContext) -> aContext.createResponseFrom("DorviTor").setMimeType("text/plain"));
		start();
		HttpResponse<String> response = send("GET", "/index.html", null);
		assertEquals(200, response.statusCode());
		assertEquals(HTTPExample.read("example/www/index.html"), response.body());
		assertEquals("text/html", header(response, "Content-Type"));
		// length() counts chars, so this matches Content-Length only while the page holds one byte
		// per char.
		assertEquals(Integer.toString(response.body().length()), header(response, "Content-Length"));
		assertEquals(HTTPTransportEndpoint.getServerHeader(), header(response, "Server"));
		assertNotNull(header(response, "Last-Modified"));

		// HEAD returns the same status and an ETag, but no body.
		response = send("HEAD", "/index.html", null);
		assertEquals(200, response.statusCode());
		assertEquals("", response.body());
		assertNotNull(header(response, "ETag"));

		response = send("GET", "/text", null);
		assertEquals("DorviTor", response.body());
		assertEquals("text/plain; charset=utf-8", header(response, "Content-Type"));
	}

	@Test
	public void conditionalGetAnswersNotModified() throws Exception {
		// An expiry of 0 makes the response stale at once, and the test expects no ETag on it.
		mApplication.addEndpoint("res:/expired", (aElementId, aContext) -> aContext.createResponseFrom("now").setExpiry(0));
		start();
		String etag = header(send("GET", "/index.html", null), "ETag");
		assertNotNull(etag);
		// Sending back the tag from the first GET gives 304 with an empty body, while an unrelated
		// tag gives the full 200.
		HttpResponse<String> response = send("GET", "/index.html", null, "If-None-Match", etag);
		assertEquals(304, response.statusCode());
		assertEquals("", response.body());
		assertEquals(200, send("GET", "/index.html", null, "If-None-Match", "\"0\"").statusCode());

		response = send("GET", "/expired", null);
		assertEquals("now", response.body());
		assertNull(header(response, "ETag"));
	}

	@Test
	public void expiresDeltaGivesCacheHeaders() throws Exception {
		// Only the expiry delta of 60 seconds is set; the bridge is expected to derive both
		// Cache-Control and Expires from it.
		mApplication.addEndpoint("res:/cached", (aElementId, aContext) -> aContext.createResponseFrom("x").setHeader(HTTPBridgeOverlayConfig.HTTP_CACHE_EXPIRES_DELTA_SECONDS, 60));
		start();
		HttpResponse<String> response = send("GET", "/cached", null);
		assertEquals("public, max-age=60", header(response, "Cache-Control"));
		long expires = ZonedDateTime.parse(header(response, "Expires"), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		// Expires should be about now plus 60 seconds; a 2-second tolerance absorbs the clock
		// reads on each side. For example, now 1000 gives 1060, and any value from 1058 to 1062
		// passes.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 + 60 - expires) <= 2);
	}

	@Test
	public void redirectMetadataSetsStatusAndLocation() throws Exception {
		// Status and Location come from the redirect metadata, while the body stays the
		// representation "x".
		mApplication.addEndpoint("res:/moved", (aElementId, aContext) -> aContext.createResponseFrom("x")
			.setHeader(IHttpRedirect.HTTP_REDIRECT_METADATA_IDENTIFIER, new RepHttpRedirect("http://localhost/elsewhere", IHttpRedirect.HTTP_REDIRECT_301_MOVED_PERMANENTLY)));
		// With code 300 and a list of choices, the body is expected to list each choice on its own
		// line.
		mApplication.addEndpoint("res:/choices", (aElementId, aContext) -> aContext.createResponseFrom("x")
			.setHeader(IHttpRedirect.HTTP_REDIRECT_METADATA_IDENTIFIER, new RepHttpRedirect("http://localhost/a", 300, new String[] {"http://localhost/a", "http://localhost/b"})));
		start();
		HttpResponse<String> response = send("GET", "/moved", null);
		assertEquals(301, response.statusCode());
		assertEquals("http://localhost/elsewhere", header(response, "Location"));
		assertEquals("x", response.body());

		response = send("GET", "/choices", null);
		assertEquals(300, response.statusCode());
		assertEquals("http://localhost/a\nhttp://localhost/b\n", response.body());

		// The test expects the constructor to refuse a choice list given with code 302.
		assertThrows(IllegalArgumentException.class, () -> new RepHttpRedirect("http://localhost/a", 302, new String[] {"http://localhost/a"}));
	}

	@Test
	public void requestSpaceSetsStatusHeadersCookiesAndRedirect() throws Exception {
		// Status and extra headers are set through request-space metadata on the response, not
		// through the redirect representation.
		mApplication.addEndpoint("res:/meta", (aElementId, aContext) -> {
			INKFResponse response = aContext.createResponseFrom("made");
			response.setHeader(HTTPRequestSpace.HTTP_RESPONSE_CODE, 201);
			response.setHeader(HTTPRequestSpace.HTTP_RESPONSE_HEADERS, Collections.singletonMap("X-Flavour", "oat"));
		});
		mApplication.addEndpoint("res:/cookie", (aElementId, aContext) -> aContext.createResponseFrom("baked")
			.setHeader(HTTPRequestSpace.HTTP_RESPONSE_COOKIES, new Cookie[] {new Cookie("flavour", "oat")}));
		mApplication.addEndpoint("res:/go", (aElementId, aContext) -> aContext.createResponseFrom("x").setHeader(HTTPRequestSpace.HTTP_RESPONSE_REDIRECT, "http://localhost/there"));
		start();
		HttpResponse<String> response = send("GET", "/meta", null);
		assertEquals(201, response.statusCode());
		assertEquals("oat", header(response, "X-Flavour"));
		// Only the prefix is checked, since the cookie header may carry attributes after the name
		// and value.
		assertTrue(header(send("GET", "/cookie", null), "Set-Cookie").startsWith("flavour=oat"));

		response = send("GET", "/go", null);
		// A plain redirect string with no code is expected to produce a 302.
		assertEquals(302, response.statusCode());
		assertEquals("http://localhost/there", header(response, "Location"));
	}

	@Test
	public void failuresAreSerialisedOrAnsweredByTheHandler() throws Exception {
		mApplication.addEndpoint("res:/fail", (aElementId, aContext) -> {
			throw new DorviTorException("EX_TEST", null, null);
		});
		start("example/jetty.xml", "<config><rewrite><match>http://[^/]*/(fail)</match><to>res:/$1</to></rewrite></config>", new HTTPBridgeOverlay(), null);
		HttpResponse<String> response = send("GET", "/fail", null);
		// With no exception handler, the DorviTorException is returned as XML that carries its id.
		assertEquals("text/xml", header(response, "Content-Type"));
		assertTrue(response.body(), response.body().contains("<id>EX_TEST</id>"));

		// nothing in the fulcrum resolves it: the handler answers
		response = send("GET", "/other", null);
		assertEquals(500, response.statusCode());
		assertTrue(header(response, "Content-Type").startsWith("text/plain"));
		assertTrue(response.body(), response.body().startsWith("Request Resolution Failure"));

		// Reads the failure from arg:operand as raw bytes and reports whether it mentions EX_TEST,
		// then sets status 503.
		mApplication.addEndpoint("res:/handler", (aElementId, aContext) -> {
			String operand = new String(aContext.source("arg:operand", IReadableBinaryStreamRepresentation.class).getInputStream().readAllBytes());
			aContext.createResponseFrom("sorry: " + operand.contains("EX_TEST")).setHeader(HTTPRequestSpace.HTTP_RESPONSE_CODE, 503);
		});
		// The same space, now holding res:/handler, is restarted with that identifier as the
		// exceptionHandler parameter.
		start("example/jetty.xml", HTTPExample.read("example/bridge.xml"), new HTTPBridgeOverlay(), "res:/handler");
		response = send("GET", "/fail", null);
		assertEquals(503, response.statusCode());
		assertEquals("sorry: true", response.body());
	}

	@Test
	public void htaccessAsksForAUser() throws Exception {
		start("example/jetty-htaccess.xml", HTTPExample.read("example/bridge.xml"), new HTTPBridgeOverlay(), null);
		// Basic credentials are the base64 of "user:password".
		String user = "Basic " + Base64.getEncoder().encodeToString("dorvitor:dorvitor".getBytes());
		// Three cases: no credentials, a wrong password, then the right one. /secure/htaccess
		// stays forbidden even to an authenticated user, and pages outside /secure need no
		// credentials.
		assertEquals(401, send("GET", "/secure/index.html", null).statusCode());
		assertEquals(401, send("GET", "/secure/index.html", null, "Authorization", "Basic " + Base64.getEncoder().encodeToString("dorvitor:x".getBytes())).statusCode());
		HttpResponse<String> response = send("GET", "/secure/index.html", null, "Authorization", user);
		assertEquals(200, response.statusCode());
		assertEquals(HTTPExample.read("example/www/secure/index.html"), response.body());
		assertEquals(403, send("GET", "/secure/htaccess", null, "Authorization", user).statusCode());
		assertEquals(200, send("GET", "/index.html", null).statusCode());
	}

	@Test
	public void stopLogsTheRequestCount() throws Exception {
		start();
		send("GET", "/index.html", null);
		send("GET", "/missing", null);
		// stop is called here so the count is logged before the assertion; the later @After call
		// then finds nothing to stop.
		stop();
		// Both requests are counted, including the one for a missing resource.
		assertTrue(mLog.toString(), mLog.contains("2 MSG_HANDLER_REQUEST_COUNT [org.dorvitor.http.transport.DorviTorHandler, 2]"));
	}
}
