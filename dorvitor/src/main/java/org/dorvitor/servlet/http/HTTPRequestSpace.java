package org.dorvitor.servlet.http;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.servlet.http.representation.ParameterUploadAspect;
import org.dorvitor.servlet.http.util.MultiPartRequest;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.ResolutionImpl;

/**
 * The space of one HTTP request, layered into the scope of the requests the bridge issues. It
 * resolves httpRequest:/upload/NAME to the named part of a multipart body, and collects what the
 * response headers ask of the HTTP response.
 */
public class HTTPRequestSpace implements ISpace
{
	/** Integer status of the HTTP response */
	public static final String HTTP_RESPONSE_CODE = "HTTP_RESPONSE_CODE";
	/** String URL to redirect to */
	public static final String HTTP_RESPONSE_REDIRECT = "HTTP_RESPONSE_REDIRECT";
	/** Map of header name to value */
	public static final String HTTP_RESPONSE_HEADERS = "HTTP_RESPONSE_HEADERS";
	/** Cookie[] to set */
	public static final String HTTP_RESPONSE_COOKIES = "HTTP_RESPONSE_COOKIES";
	private static final String UPLOAD = "httpRequest:/upload/";

	private final HttpServletRequest mRequest;
	private MultiPartRequest mMultiPartRequest;
	private boolean mCommissioned;
	private int mResponseCode = 200;
	private String mResponseRedirect;
	private final Map mResponseHeaders = new HashMap();
	private final Map mResponseCookies = new HashMap();

	public HTTPRequestSpace(HttpServletRequest aRequest)
	{
		mRequest = aRequest;
	}

	public void onCommissionSpace(IKernel aKernel)
	{
		mCommissioned = true;
	}

	public boolean isCommissioned()
	{
		return mCommissioned;
	}

	public IResolution resolve(INKFRequestReadOnly aRequest) throws Exception
	{
		String id = aRequest.getIdentifier();
		if (!id.startsWith(UPLOAD))
		{
			return null;
		}
		final String name = id.substring(UPLOAD.length());
		final MultiPartRequest multiPartRequest = getMultiPartRequest();
		if (multiPartRequest.getContentLength(name) < 0)
		{
			return null;
		}
		return new ResolutionImpl((aElementId, aContext) -> aContext.createResponseFrom(new ParameterUploadAspect(multiPartRequest, name)), id, null);
	}

	private synchronized MultiPartRequest getMultiPartRequest() throws Exception
	{
		if (mMultiPartRequest == null)
		{
			mMultiPartRequest = new MultiPartRequest(mRequest);
		}
		return mMultiPartRequest;
	}

	/**
	 * Takes the response code, redirect, headers and cookies from the response headers; a later
	 * call adds to and overrides what an earlier one set.
	 */
	public void applyResponseMetadata(Map aHeaders, INKFRequestContext aContext)
	{
		if (aHeaders.get(HTTP_RESPONSE_CODE) != null)
		{
			mResponseCode = (Integer)aHeaders.get(HTTP_RESPONSE_CODE);
		}
		if (aHeaders.get(HTTP_RESPONSE_REDIRECT) != null)
		{
			mResponseRedirect = (String)aHeaders.get(HTTP_RESPONSE_REDIRECT);
		}
		if (aHeaders.get(HTTP_RESPONSE_HEADERS) != null)
		{
			mResponseHeaders.putAll((Map)aHeaders.get(HTTP_RESPONSE_HEADERS));
		}
		if (aHeaders.get(HTTP_RESPONSE_COOKIES) != null)
		{
			for (Cookie cookie : (Cookie[])aHeaders.get(HTTP_RESPONSE_COOKIES))
			{
				mResponseCookies.put(cookie.getName(), cookie);
			}
		}
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	public boolean shouldRedirect()
	{
		return mResponseRedirect != null;
	}

	public String getResponseRedirect()
	{
		return mResponseRedirect;
	}

	public Map getResponseHeaders()
	{
		return mResponseHeaders;
	}

	public Map getResponseCookies()
	{
		return mResponseCookies;
	}
}
