/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

public class Utils {
	private static final AtomicInteger sEndpointCount = new AtomicInteger();

	/** @return the text with each %xx decoded as UTF-8; a '+' stays a '+' */
	public static String decode(String aText) {
		return URLDecoder.decode(aText.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** Copies the input to the output, then closes both. */
	public static void pipe(InputStream aIn, OutputStream aOut) throws IOException {
		try {
			pipeNoClose(aIn, aOut);
		} finally {
			aIn.close();
			aOut.close();
		}
	}

	public static void pipeNoClose(InputStream aIn, OutputStream aOut) throws IOException {
		aIn.transferTo(aOut);
	}

	/** @return an identifier no other endpoint of this kernel has */
	public static String generateUniqueEndpointIdentifier(ISpace aSpace, IEndpoint aEndpoint, String aPrefix) {
		return aPrefix + ":" + sEndpointCount.incrementAndGet();
	}
}
