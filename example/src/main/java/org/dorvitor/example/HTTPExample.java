package org.dorvitor.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.teldafen.dorvitor.cache.se.resolution.ResolutionCache;

import org.dorvitor.container.Kernel;
import org.dorvitor.http.transport.HTTPTransportEndpoint;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFRequestContextImpl;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.urii.impl.ResourceSpaceImpl;
import org.dorvitor.urii.impl.SimpleSpaceImpl;

/**
 * Does the kernel's part for the HTTP module: a bridge overlay over the application space, a
 * fulcrum space holding the overlay, and the HTTP transport issuing into the fulcrum.
 * <p>
 * Arguments: the Jetty XML (example/jetty.xml), the bridge config (example/bridge.xml) and the
 * overlay class (org.dorvitor.http.transport.representation.HTTPBridgeOverlay). It serves the
 * application space until it is stopped.
 */
public class HTTPExample {
	private final Kernel mKernel;

	private final ISpace mApplicationSpace;

	private final ConfiguredOverlayImpl mOverlay;

	private final Map<String, Object> mBridgeParams;

	private final NKFRequestContextImpl mTransportContext;

	private final HTTPTransportEndpoint mTransport = new HTTPTransportEndpoint();

	/**
	 * @param aBridgeParams
	 *            the overlay's parameters: config, the bridge config's XML text, and exceptionHandler
	 */
	public HTTPExample(Kernel aKernel, ISpace aApplicationSpace, String aJettyXML, ConfiguredOverlayImpl aOverlay, Map<String, Object> aBridgeParams) {
		mKernel = aKernel;
		mApplicationSpace = aApplicationSpace;
		mOverlay = aOverlay;
		mBridgeParams = aBridgeParams;
		Map<String, Object> transportParams = new HashMap<String, Object>();
		transportParams.put("config", aJettyXML);
		SimpleSpaceImpl fulcrum = new SimpleSpaceImpl().addEndpoint(null, aOverlay);
		mTransportContext = new NKFRequestContextImpl(aKernel, null, RequestScopeLevelImpl.createDurableScopeLevel(fulcrum, null), null, transportParams);
	}

	/** @return a kernel with the ResolutionCache as its resolution cache */
	public static Kernel createKernel() {
		Kernel kernel = new Kernel(new Properties());
		ResolutionCache cache = new ResolutionCache(kernel);
		kernel.addConfigurationListener(cache);
		kernel.setResolutionCache(cache);
		return kernel;
	}

	/**
	 * @return the application space: the files of example/www as res:/..., res:/echo, which answers
	 *         the verb, the body and the negotiated mime type (it accepts text/plain alone), and
	 *         res:/upload, which answers the multipart part "file"
	 */
	public static ResourceSpaceImpl createApplicationSpace() {
		ResourceSpaceImpl space = new ResourceSpaceImpl(new File("example/www"));
		space.addEndpoint("res:/echo", (aElementId, aContext) -> {
			INKFRequestReadOnly request = aContext.getThisRequest();
			Object mimeType = request.getHeaderValue("mimetype") != null ? request.getHeaderValue("mimetype") : aContext.source("arg:mimetype", String.class);
			if (mimeType != null && !mimeType.equals("text/plain")) {
				throw new DorviTorException("Unsupported Mime type", mimeType.toString(), null);
			}
			Object body = request.getPrimary() instanceof IReadableBinaryStreamRepresentation ? text((IReadableBinaryStreamRepresentation)request.getPrimary()) : request.getPrimary();
			aContext.createResponseFrom("verb " + request.getVerb() + ", body " + body + ", mimetype " + mimeType).setMimeType("text/plain");
		});
		space.addEndpoint("res:/upload", (aElementId, aContext) -> {
			IReadableBinaryStreamRepresentation part = aContext.source("httpRequest:/upload/file", IReadableBinaryStreamRepresentation.class);
			aContext.createResponseFrom(part.getContentLength() + " bytes: " + text(part)).setMimeType("text/plain");
		});
		return space;
	}

	private static String text(IReadableBinaryStreamRepresentation aRepresentation) throws IOException {
		return new String(aRepresentation.getInputStream().readAllBytes(), "UTF-8");
	}

	public static String read(String aPath) throws IOException {
		return new String(Files.readAllBytes(Paths.get(aPath)), "UTF-8");
	}

	public void start() throws Exception {
		mOverlay.commission(mApplicationSpace, new NKFRequestContextImpl(mKernel, null, null, null, mBridgeParams));
		mTransport.postCommission(mTransportContext);
	}

	public void stop() throws Exception {
		mTransport.preDecommission(mTransportContext);
		mOverlay.decommission();
	}

	public static void main(String[] aArgs) throws Exception {
		String jettyXML = aArgs.length > 0 ? aArgs[0] : "example/jetty.xml";
		String bridgeConfig = aArgs.length > 1 ? aArgs[1] : "example/bridge.xml";
		String overlay = aArgs.length > 2 ? aArgs[2] : "org.dorvitor.http.transport.representation.HTTPBridgeOverlay";
		Map<String, Object> bridgeParams = new HashMap<String, Object>();
		bridgeParams.put("config", read(bridgeConfig));
		final HTTPExample example = new HTTPExample(createKernel(), createApplicationSpace(), read(jettyXML),
			(ConfiguredOverlayImpl)Class.forName(overlay).getDeclaredConstructor().newInstance(), bridgeParams);
		example.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				example.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		Thread.currentThread().join();
	}
}
