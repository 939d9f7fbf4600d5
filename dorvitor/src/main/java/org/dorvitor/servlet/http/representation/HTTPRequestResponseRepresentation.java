/*
 * Pairs a servlet request with its response and lets exactly one caller claim the work of handling
 * them.
 */
package org.dorvitor.servlet.http.representation;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPRequestResponseRepresentation
	{
	private final HttpServletRequest mRequest;
	private final HttpServletResponse mResponse;
	private AtomicBoolean mHandled = new AtomicBoolean();
	
	public HTTPRequestResponseRepresentation(HttpServletRequest aRequest, HttpServletResponse aResponse)
		{
		mRequest = aRequest;
		mResponse = aResponse;
		}
	
	public HttpServletRequest getHttpRequest()
		{
		return mRequest;
		}
	
	public HttpServletResponse getHttpResponse()
		{
		return mResponse;
		}
	
	public boolean needsHandling()
		{
		// The first call flips the flag and returns true; every later call, from any thread,
		// returns false, so only one handler acts on the response.
		return mHandled.compareAndSet(false, true);
		}
	}
