/*
 * Checks the same transport joined to the bridge of org.dorvitor.servlet.http. Requests go to
 * /echo and /upload, whose bodies report what reached the application space. The tests cover how
 * HTTP methods and bodies arrive, how Accept qualities pick a type, and how multipart parts are
 * served.
 */
package org.dorvitor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.dorvitor.servlet.http.HTTPBridgeOverlay;
import org.junit.Test;

/** The transport with the bridge of org.dorvitor.servlet.http, as the example joins them. */
public class ServletBridgeTest extends HTTPFixture {
	/**
	 * Uses bridge-servlet.xml with the servlet bridge's overlay.
	 */
	private void start() throws Exception {
		start("example/jetty.xml", HTTPExample.read("example/bridge-servlet.xml"), new HTTPBridgeOverlay(), null);
	}

	@Test
	public void methodsBecomeVerbs() throws Exception {
		start();
		// The echo reports the verb, the body and the requested mimetype, where null means no type
		// was requested.
		assertEquals("verb 1, body null, mimetype null", send("GET", "/echo", null, "Accept", "*/*").body());
		assertEquals(200, send("HEAD", "/echo", null, "Accept", "*/*").statusCode());
		assertEquals("verb 8, body null, mimetype null", send("DELETE", "/echo", null).body());
		assertEquals("verb 2, body hello, mimetype null", send("POST", "/echo", "hello", "Content-Type", "text/plain").body());
		// A PUT without a body, and a form-encoded POST, are both expected to arrive with an empty
		// body rather than null.
		assertEquals("verb 2, body , mimetype null", send("PUT", "/echo", null).body());
		assertEquals("verb 2, body , mimetype null", send("POST", "/echo", "a=b", "Content-Type", "application/x-www-form-urlencoded").body());

		// The representation package's overlay has the same simple name as the import, so it is
		// fully qualified. With it, a POST is expected to arrive as verb 1 with no body.
		start("example/jetty.xml", HTTPExample.read("example/bridge.xml"), new org.dorvitor.servlet.http.representation.HTTPBridgeOverlay(), null);
		assertEquals("verb 1, body null, mimetype null", send("POST", "/echo", "hello", "Content-Type", "text/plain").body());
	}

	@Test
	public void acceptedTypesAreTriedByQuality() throws Exception {
		start();
		// The assertions expect text/plain to be requested; a wildcard is expected to reach the
		// echo as a null type.
		assertEquals("verb 1, body null, mimetype text/plain", send("GET", "/echo", null, "Accept", "text/plain;q=0.5, text/html").body());
		assertEquals("verb 1, body null, mimetype null", send("GET", "/echo", null, "Accept", "image/png, */*;q=0.1").body());
		assertEquals(406, send("GET", "/echo", null, "Accept", "image/png").statusCode());
		assertEquals(406, send("GET", "/echo", null, "Accept", "image/png, */*;q=0").statusCode());
		assertEquals("verb 1, body null, mimetype null", send("GET", "/echo", null).body());
		assertEquals(406, send("GET", "/missing", null, "Accept", "*/*").statusCode());

		// Edits the bridge configuration text in place, swapping the element ">header<" for
		// ">argument<". With this setting the reversed Accept order still yields text/plain.
		start("example/jetty.xml", HTTPExample.read("example/bridge-servlet.xml").replace(">header<", ">argument<"), new HTTPBridgeOverlay(), null);
		assertEquals("verb 1, body null, mimetype text/plain", send("GET", "/echo", null, "Accept", "text/html, text/plain;q=0.5").body());
	}

	@Test
	public void uploadedPartsAreServed() throws Exception {
		start();
		String type = "multipart/form-data; boundary=XyZ";
		// Multipart lines must end in CRLF, and the closing boundary ends in "--". The one part,
		// named file, holds the 5 bytes "hello".
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--XyZ--\r\n";
		assertEquals("5 bytes: hello", send("POST", "/upload", body, "Content-Type", type).body());

		// Renaming the part to "other" is expected to give a serialised failure instead of the
		// file.
		HttpResponse<String> response = send("POST", "/upload", body.replace("\"file\"", "\"other\""), "Content-Type", type);
		assertEquals("text/xml", response.headers().firstValue("Content-Type").get());
		assertTrue(response.body(), response.body().contains("<id>Request Resolution Failure</id>"));
	}
}
