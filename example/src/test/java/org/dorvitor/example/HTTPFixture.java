/*
 * Runs the example's kernel and HTTP transport inside a test and sends requests to it over real
 * HTTP on localhost. A subclass calls start with a Jetty configuration, a bridge configuration, an
 * overlay and an optional exception handler. start first stops any running instance, so one test
 * may restart with new settings. send then targets the port that start chose, and the kernel's log
 * messages collect in mLog for assertions.
 */
package org.dorvitor.example;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.dorvitor.container.Kernel;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.urii.impl.ResourceSpaceImpl;
import org.junit.After;

/** Starts the example's HTTP transport on a free port of localhost and talks HTTP to it. */
public abstract class HTTPFixture {
	/**
	 * Built once per test instance and handed to every start, so endpoints added before a start or
	 * a restart are served.
	 */
	protected final ResourceSpaceImpl mApplication = HTTPExample.createApplicationSpace();

	protected final List<String> mLog = new CopyOnWriteArrayList<String>();

	/**
	 * Pinned to HTTP/1.1 so the client does not try an HTTP/2 upgrade over plain http.
	 */
	private final HttpClient mClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private HTTPExample mExample;

	private int mPort;

	protected void start(String aJettyXML, String aBridgeConfig, ConfiguredOverlayImpl aOverlay, String aExceptionHandler) throws Exception {
		stop();
		// Port 0 lets the system pick a free port; the socket is closed at once so the transport
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			mPort = socket.getLocalPort();
		}
		System.setProperty("jetty.port", Integer.toString(mPort));
		Kernel kernel = HTTPExample.createKernel();
		kernel.getLogger().addHandler(new Handler() {
			public void publish(LogRecord aRecord) {
				// Only the raw message text is kept, without level or parameters.
				mLog.add(aRecord.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("config", aBridgeConfig);
		params.put("exceptionHandler", aExceptionHandler);
		mExample = new HTTPExample(kernel, mApplication, HTTPExample.read(aJettyXML), aOverlay, params);
		mExample.start();
	}

	@After
	public void stop() throws Exception {
		// Clearing mExample makes a second call, from start or from @After, do nothing.
		if (mExample != null) {
			mExample.stop();
			mExample = null;
		}
	}

	/** @param aHeaders names and values */
	protected HttpResponse<String> send(String aMethod, String aPath, String aBody, String... aHeaders) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + mPort + aPath))
			.method(aMethod, aBody == null ? BodyPublishers.noBody() : BodyPublishers.ofString(aBody));
		// Arguments alternate name and value; with none given the builder keeps no extra headers.
		if (aHeaders.length > 0) {
			request.headers(aHeaders);
		}
		return mClient.send(request.build(), BodyHandlers.ofString());
	}

	protected static String header(HttpResponse<String> aResponse, String aName) {
		return aResponse.headers().firstValue(aName).orElse(null);
	}
}
