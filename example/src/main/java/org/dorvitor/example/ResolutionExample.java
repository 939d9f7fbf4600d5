/*
 * Builds a kernel from the command-line configuration, installs a ResolutionCache, and issues
 * requests into a space of two endpoints through a durable scope over that space. It prints each
 * response, then the cache's report, so the repeated identifiers show up in that report.
 */
package org.dorvitor.example;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import com.teldafen.dorvitor.cache.se.resolution.ResolutionCache;

import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFRequestContextImpl;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.impl.SimpleSpaceImpl;

/**
 * Runs the kernel with a ResolutionCache, issues a few requests into a space of two endpoints and
 * prints what came back and the cache's report.
 * <p>
 * Arguments: properties files and KEY=VALUE pairs of the configuration, e.g. se.resolutioncache.size=10
 */
public class ResolutionExample {
	public static void main(String[] aArgs) throws Exception {
		Properties configuration = new Properties();
		for (String arg : aArgs) {
			// An argument with '=' after its first character is one property, e.g.
			// se.resolutioncache.size=10; any other argument, "=x" included, is read as a
			// properties file, and later arguments override earlier keys.
			int equals = arg.indexOf('=');
			if (equals > 0) {
				configuration.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
			} else {
				try (Reader reader = new FileReader(arg)) {
					configuration.load(reader);
				}
			}
		}
		Kernel kernel = new Kernel(configuration);
		ResolutionCache cache = new ResolutionCache(kernel);
		// The same cache is registered both to hear configuration and to serve resolutions.
		kernel.addConfigurationListener(cache);
		kernel.setResolutionCache(cache);

		SimpleSpaceImpl space = new SimpleSpaceImpl()
			.addEndpoint("active:hello", (aElementId, aContext) -> aContext.createResponseFrom("Hello World"))
			.addEndpoint("active:upper\\+.*", (aElementId, aContext) -> aContext.createResponseFrom(aElementId.substring(13).toUpperCase()));
		INKFRequestContext context = new NKFRequestContextImpl(kernel, null, RequestScopeLevelImpl.createDurableScopeLevel(space, null), null, null);

		for (String id : new String[] {"active:hello", "active:upper+dorvitor", "active:hello", "active:upper+dorvitor", "active:hello"}) {
			System.out.println(id + " -> " + context.issueRequest(context.createRequest(id)));
		}
		INKFRequest transrept = context.createRequest("active:hello");
		transrept.setVerb(32);
		transrept.addPrimaryArgument("Hello World");
		transrept.setRepresentationClass(IReadableBinaryStreamRepresentation.class);
		// The cast holds only if the response comes back in the requested binary stream class.
		IReadableBinaryStreamRepresentation bytes = (IReadableBinaryStreamRepresentation)context.issueRequest(transrept);
		System.out.println("verb 32 active:hello -> " + bytes.getContentLength() + " bytes, " + bytes.getEncoding());

		System.out.println(cache.dumpXML());
	}
}
