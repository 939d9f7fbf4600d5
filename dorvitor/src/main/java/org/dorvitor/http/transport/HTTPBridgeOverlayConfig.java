/*
 * Configures an overlay endpoint that sits between the HTTP transport and a delegate space:
 * incoming identifiers are rewritten by regex rules and reissued, and the inner response is
 * written onto the servlet response. The constructor reads rules from an optional config document,
 * or falls back to one identity rule for http and https identifiers, and builds endpoint metadata
 * whose grammar holds only the configured patterns. getResolvedElement claims a request when any
 * rule matches, and onRequest then layers an HTTPRequestSpace and the delegate space into the
 * request scope, issues the rewritten request, and uses writeHeaders and writeStream to emit
 * status, headers, cookies and body. Errors go through handleException, which resets the response
 * and serves a serialized exception, either through the configured exceptionHandler or as XML.
 * Outside the pass-through case, onRequest answers the kernel with an empty, zero-expiry response,
 * because the real output goes straight to the servlet.
 */
package org.dorvitor.http.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.meta.impl.SimpleSpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.servlet.http.HTTPRequestSpace;
import org.dorvitor.servlet.http.rep.IHttpRedirect;
import org.dorvitor.servlet.http.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorError;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * HTTP Bridge Overlay that allows us to augment
 * HTTP responses with mappings and provide exception handling.
 */
public class HTTPBridgeOverlayConfig implements ConfiguredOverlayImpl.IConfig
	{
	/**
	 * Applied in array order, and every matching rule rewrites the output of the rules before it,
	 * so the first match does not end the loop.
	 */
	private final RegexRewriterRule[] mRules;
	private final ISpace mDelegateSpace;
	/**
	 * Identifier of the endpoint that renders error pages; it is null when the exceptionHandler
	 * parameter is absent, and then handleException writes the serialized exception as XML.
	 */
	private final String mExceptionHandler;
	private final IEndpoint mEndpoint;
	private final String mElementId;
	private final EndpointMetaImpl mMeta;
	/**
	 * Response header name whose value, in seconds, sets the Expires and Cache-Control headers in
	 * writeHeaders.
	 */
	public static final String HTTP_CACHE_EXPIRES_DELTA_SECONDS = "HTTP_CACHE_EXPIRES_DELTA_SECONDS";
	/**
	 * Request header name: when it is present, onRequest forwards the rewritten identifier without
	 * touching servlet objects or request spaces.
	 */
	public static final String HTTPBRIDGE_TRANSPARENT_PASS_THROUGH = "HTTPBRIDGE_TRANSPARENT_PASS_THROUGH";

	public HTTPBridgeOverlayConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext, IEndpoint aEndpoint) throws Exception
		{
		mDelegateSpace = aDelegateSpace;
		mExceptionHandler = (String)aContext.getParamValue("exceptionHandler");
		mEndpoint = aEndpoint;
		Document config = null;
		// The config document is sourced only when the parameter exists; without it the default
		// rule is used.
		if (aContext.getParamValue("config")!=null)
			{
			config = (Document)aContext.source("param:config", Document.class);
			}
		IGrammarGroup grammarRoot = BNFGrammarFactory.createChoiceGroup(null);
		
		if (config!=null)
			{
			XMLReadable c = new XMLReadable(config);
			List<RegexRewriterRule> rules = new ArrayList<RegexRewriterRule>();
			Iterator<Node> i = c.getNodes("/config/rewrite").iterator();
			while (i.hasNext())
				{
				XMLReadable rewrite = new XMLReadable(i.next());
				String match = rewrite.getText("match");
				String to = rewrite.getText("to");
				RegexRewriterRule rule = new RegexRewriterRule(match, to);
				rules.add(rule);
				// Each match pattern also becomes a regex choice in the grammar, while with the
				// default rule the choice group stays empty.
				BNFGrammarFactory.createRegex(grammarRoot, match);
				}
			mRules = new RegexRewriterRule[rules.size()];
			rules.toArray(mRules);
			}
		else
			{
			// default configuration maps http(s) identifiers to themselves
			mRules = new RegexRewriterRule[1];
			mRules[0] = new RegexRewriterRule("(htt(p|ps)://.*)","$1");
			}
		mElementId = Utils.generateUniqueEndpointIdentifier(mDelegateSpace,aEndpoint,"HTTPBridgeOverlayConfig");
		IIdentifierGrammar grammar = BNFGrammarFactory.createGrammar(grammarRoot,aContext.getKernelContext().getKernel().getLogger());
		mMeta = new EndpointMetaImpl("HTTPBridge",null,null,null,1,grammar,EndpointMetaImpl.NO_ARGS,EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS);
		mMeta.addAdditionalField("private", true);
		}
	
	@Override
	public void onRequest(String aID, INKFRequestContext context) throws Exception
		{
		System.out.println("onRequest() at HTTPBridge");
		
		// With this header set, the identifier is only rewritten and forwarded, with no servlet
		// objects or request space involved. Resource lookups from DorviTorHandlerHTAccess take
		// this path.
		if (context.getThisRequest().getHeaderValue(HTTPBRIDGE_TRANSPARENT_PASS_THROUGH)!=null)
			{
			String innerID = context.getThisRequest().getIdentifier();
			// Decoded before rule matching here, whereas getResolvedElement matches the raw
			// identifier.
			innerID = Utils.decode(innerID);
			if (mRules.length>0)
				{
				for (RegexRewriterRule rule : mRules)
					{
					if (rule.matches(innerID))
						{
						innerID = rule.map(innerID);
						}
					}
				}
			INKFRequest req = context.createRequest(innerID);
			req.setRepresentationClass(IBinaryStreamRepresentation.class);
			
			// Here the inner response becomes this request's own response, unlike the servlet
			// path, which answers with an empty one.
			context.createResponseFrom(context.issueRequestForResponse(req));
			return;
			}
		
		// The primary argument is the two-element array built by the Jetty handlers, with the
		// servlet request at index 0 and the response at index 1; any other shape fails with a
		// cast or index exception before the try block.
		Object[] args = (Object[])context.getThisRequest().getPrimary();
		HTTPRequestResponseRepresentation httpRepresentation = new HTTPRequestResponseRepresentation((HttpServletRequest)args[0],(HttpServletResponse)args[1]);
		if (httpRepresentation==null)
			{
			throw new Exception("HTTPTransport Fulcrum space is misconfigured and is not providing the HTTPRequestResponseRepresentation to the HTTPBridge");
			}

		//set up important request objects
		HttpServletRequest httpRequest = httpRepresentation.getHttpRequest();
		HTTPRequestSpace httpRequestSpace = new HTTPRequestSpace(httpRequest);
		// Built inside out: a durable level for the HTTP request space over the kernel request's
		// own scope, then a non-durable level for the delegate space placed above it.
		IRequestScopeLevel injectionScope = RequestScopeLevelImpl.createDurableScopeLevel(httpRequestSpace, context.getKernelContext().getThisKernelRequest().getRequestScope());
		injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, injectionScope);
			
		String innerID = context.getThisRequest().getIdentifier();
		innerID = Utils.decode(innerID);
		if (mRules.length>0)
			{
			for (RegexRewriterRule rule : mRules)
				{
				if (rule.matches(innerID))
					{
					innerID = rule.map(innerID);
					}
				}
			}

		INKFRequest req = context.createRequest(innerID);
		// The rewritten request runs in this layered scope, which handleException also reuses for
		// its own requests.
		req.setRequestScope(injectionScope);
		req.setRepresentationClass(IBinaryStreamRepresentation.class);
		
		//are we really tied to HTTP here?
		HttpServletResponse httpResponse = httpRepresentation.getHttpResponse();		

		try
			{
			// commission the request space
			httpRequestSpace.onCommissionSpace(context.getKernelContext().getKernel());
			
			//issue it
			INKFResponseReadOnly innerResponse = context.issueRequestForResponse(req);

			// When the HTTP representation reports that no handling is needed, nothing is written
			// to the servlet response here and the kernel gets an empty response with expiry 0.
			if (!httpRepresentation.needsHandling())
				{
				INKFResponse response = context.createResponseFrom(null); // this returns an empty representation
				response.setExpiry(0);
				return;
				}
			
			IBinaryStreamRepresentation innerRepresentation = (IBinaryStreamRepresentation)innerResponse.getRepresentation();
			
			
			//apply the inner response metadata to the HTTP request space
			httpRequestSpace.applyResponseMetadata(innerResponse.getHeaders(),context);
							
			//check for internal redirects
			if (innerResponse.hasHeader(IHttpRedirect.HTTP_REDIRECT_METADATA_IDENTIFIER))
				{
				IHttpRedirect redirect = (IHttpRedirect)innerResponse.getHeader(IHttpRedirect.HTTP_REDIRECT_METADATA_IDENTIFIER);
					
				// The redirect type is used directly as the HTTP status, and a 300 lists the
				// choices one per line instead of writing any body.
				httpResponse.setStatus(redirect.getType());
				httpResponse.setHeader("Location", redirect.getURL());					
						
				//for multiple choices output the list of options
				if (redirect.getType()==HttpServletResponse.SC_MULTIPLE_CHOICES)
					{
					httpResponse.setContentType("text/plain");
					OutputStreamWriter w = new OutputStreamWriter(httpResponse.getOutputStream());
					for (String s : redirect.getChoices())
						{
						w.write(s);
						w.write("\n");
						}
					w.close();
					}
				else if (innerRepresentation!=null)
					{
					// output content
					writeStream(innerRepresentation, httpResponse, innerResponse.getMimeType(), httpRepresentation.getHttpRequest());
					}
				} 
			else
				{
				
				//parse and add headers
				boolean writestream = writeHeaders(innerResponse, httpResponse, httpRequestSpace);
								
				// write it out
				if (innerRepresentation != null && writestream)
					{
					//compute etag and set
					String method = httpRequest.getMethod();
					// ETags are offered only for GET and HEAD replies that are not yet expired;
					// the tag is the representation's hash code in hex inside double quotes, so
					// hash 255 gives ff in quotes, and an equal If-None-Match turns the reply into
					// a 304 with no body.
					if ((method.equals("GET") || method.equals("HEAD")) && !innerResponse.isExpired())
						{
						String etag = httpRequest.getHeader("If-None-Match");
						String tagString = "\"" + Integer.toHexString(innerRepresentation.hashCode()) + "\"";
						httpResponse.setHeader("ETag", tagString);
						if (tagString.equals(etag))
							{
							writestream = false;
							httpResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
							// clearing writestream avoids the response body being output
							}
						}
						
					if (writestream)
						{
						// HEAD gets the status and headers but no Last-Modified and no body;
						// Last-Modified is stamped with the send time, not with the age of the
						// content.
						if (!method.equals("HEAD"))
							{
							//set the last modified date	
							httpResponse.setDateHeader("Last-Modified", System.currentTimeMillis());
							
							//write out the representation
							writeStream(innerRepresentation, httpResponse, innerResponse.getMimeType(), httpRequest);
							}
						}
					} 
				else if (writestream)
					{
					// Reached when the inner representation is null and no redirect suppressed the
					// body.
					throw context.createFormattedException("EX_NULL_RESPONSE", "MSG_NULL_RESPONSE", null, null);
					}				
				}
			} 
		catch (NKFException e)
			{
			// NKF exceptions and DorviTorErrors are passed on unchanged, while any other exception
			// is first wrapped as EX_IN_HTTP_BRIDGE.
			handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace);
			}
		catch (DorviTorError e)
			{
			handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace);
			}		
		catch (Exception e)
			{
			handleException(context.createFormattedException("EX_IN_HTTP_BRIDGE", null, null, e), context, injectionScope, httpResponse, httpRequest, httpRequestSpace);
			}
		
		// respond with an empty, uncacheable response
		INKFResponse response = context.createResponseFrom(null); // this returns an empty representation
		response.setExpiry(0);
		}

	/**
	 * Returns true unless a redirect was sent; steps run as Server header, cookies and headers
	 * from the request space, caching, then status, with sendRedirect last so that it replaces the
	 * status set just before.
	 */
	private boolean writeHeaders(INKFResponseReadOnly innerResponse, HttpServletResponse httpResponse, HTTPRequestSpace httpRequestSpace) throws IOException, NKFException
		{
		
		boolean writestream = true;
		httpResponse.setHeader("Server", HTTPTransportEndpoint.getServerHeader());
			
		//get cookies map
		Map cookies = httpRequestSpace.getResponseCookies();
			
		//write out cookies
		for (Iterator i=cookies.keySet().iterator();i.hasNext();)
			{
			Cookie c = (Cookie)cookies.get(i.next());
			httpResponse.addCookie( c );
			}
			
		//write out headers
		Map headers = httpRequestSpace.getResponseHeaders();
		for (Iterator i=headers.keySet().iterator();i.hasNext(); )
			{
			String name = (String)i.next();
			Object value = headers.get(name);
			// Long values become date headers read as epoch milliseconds, Integer values become
			// int headers, and anything else is written as text through toString.
			if (value instanceof Long)
				{
				httpResponse.setDateHeader(name, ((Long)value).longValue());
				}
			else if (value instanceof Integer)
				{
				httpResponse.setIntHeader(name, ((Integer)value).intValue());
				}
			else
				{
				httpResponse.setHeader(name, value.toString());
				}
			}

		//check for and set caching information
		
		if (innerResponse.hasHeader(HTTPBridgeOverlayConfig.HTTP_CACHE_EXPIRES_DELTA_SECONDS))
			{
			String vs = innerResponse.getHeader(HTTPBridgeOverlayConfig.HTTP_CACHE_EXPIRES_DELTA_SECONDS).toString();
			
			try
				{
				// A value of 60 sets Expires to now plus 60000 ms and Cache-Control to public,
				// max-age=60; a non-numeric value skips Expires but is still copied into
				// Cache-Control.
				httpResponse.setDateHeader("Expires", System.currentTimeMillis()+(Long.parseLong(vs)*1000L));
				}
			catch (Exception e)
				{
				//print the exception out for debugging
				e.printStackTrace();
				}

			httpResponse.setHeader("Cache-Control", "public, max-age="+vs);
			}

		// set the status and redirect the browser if necessary
		httpResponse.setStatus(httpRequestSpace.getResponseCode());
		if (httpRequestSpace.shouldRedirect())
			{
			httpResponse.sendRedirect(httpRequestSpace.getResponseRedirect());
			writestream = false;
			}
		return writestream;
		}

	private void writeStream(IBinaryStreamRepresentation innerRepresentation, HttpServletResponse httpResponse, String mimeType, HttpServletRequest httpRequest)
			throws Exception
		{
		
		String encoding = innerRepresentation.getEncoding();
		if (encoding!=null)
			{
			// A gzip marker becomes a Content-Encoding header and is cut away together with the
			// one separator character before it, so UTF-8,gzip leaves UTF-8, while an encoding
			// that starts with gzip leaves no charset at all.
			int gp = encoding.indexOf("gzip");
			if (gp>=0)
				{
				httpResponse.setHeader("Content-Encoding", "gzip");
				if (gp>0)
					{
					encoding = encoding.substring(0,gp-1);
					}
				else
					{
					encoding = null;
					}
				}
			}

		if (mimeType!=null)
			{
			//IE by default can't read xhtml+xml
			if (mimeType.equals("application/xhtml+xml"))
				{
				String userAgent = httpRequest.getHeader("User-Agent");
				if (userAgent!=null && userAgent.contains("MSIE"))
					{
					mimeType = "text/html";
					}
				}
							
			if (encoding!=null)
				{
				//fix the mimetype if our representation defines an encoding
				//this helps browsers decide how to interpret the
				//bytes we send over
				if (mimeType.startsWith("text/"))
					{
					// The charset is added only to text types, so text/html with UTF-8 becomes
					// text/html;charset=UTF-8.
					mimeType = mimeType + ";charset="+encoding;
					}
				}
			httpResponse.setContentType(mimeType);
			}
				
		//set the content length if it is known
		if (innerRepresentation instanceof IReadableBinaryStreamRepresentation)
			{
			IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)innerRepresentation;
			// Length is set only for readable stream representations; for other representations no
			// length is set here.
			httpResponse.setContentLength(rbs.getContentLength());
			}

		//write it out
		OutputStream s = httpResponse.getOutputStream();
		innerRepresentation.write(s);

		}

	private void handleException(Throwable e, INKFRequestContext context, IRequestScopeLevel injectionContext, HttpServletResponse httpResponse, HttpServletRequest httpRequest, HTTPRequestSpace httpRequestSpace)
			throws Exception
		{
		try
			{
			// Clears anything written so far; a committed response cannot be reset, so the error
			// is only logged and the method returns without rethrowing.
			httpResponse.reset();
			}
		catch (IllegalStateException ies)
			{
			context.logRaw(3, "Exception but HTTPResponse is complete cannot be reset. "+e.getMessage());
			return;
			}
		try
			{
			// The exception is serialized by a request to literal:exception that carries it as the
			// primary argument, and the result is used as a binary stream below.
			INKFRequest req = context.createRequest("literal:exception");
			req.setVerb(32);
			req.addPrimaryArgument(e);
			req.setRepresentationClass(IBinaryStreamRepresentation.class);
			req.setRequestScope(injectionContext);
			Object serializedException = context.issueRequest(req);
			
			if (mExceptionHandler!=null)
				{
				req = context.createRequest(mExceptionHandler);
				req.setRequestScope(injectionContext);
				// The handler receives the serialized exception as its operand, and its response
				// goes through the same metadata, header and stream steps as a normal reply.
				req.addArgumentByValue("operand", serializedException);
				req.setRepresentationClass(IBinaryStreamRepresentation.class);
				INKFResponseReadOnly<IBinaryStreamRepresentation> response = context.issueRequestForResponse(req);
								
				httpRequestSpace.applyResponseMetadata(response.getHeaders(),context);
				boolean writestream = writeHeaders(response, httpResponse, httpRequestSpace);
				if (writestream)
					{
					writeStream(response.getRepresentation(), httpResponse, response.getMimeType(), httpRequest);
					}
				} 
			else
				{
				// stream out as XML
				httpResponse.setContentType("text/xml");
				OutputStream s = httpResponse.getOutputStream();
				IBinaryStreamRepresentation result = (IBinaryStreamRepresentation)serializedException;
				result.write(s);
				s.close();
				}
			}
		catch (Exception e2) // external errors
			{
			context.logRaw(1, e2.toString());
			// If serving the error page fails, the original DorviTor exception is rethrown in
			// preference to the secondary failure.
			if (e instanceof IDorviTorException)
				{
				throw (IDorviTorException)e;
				}
			else if (e instanceof DorviTorError)
				{
				throw (DorviTorError)e;
				}
			else
				{
				throw e2;
				}
			}
		}

	@Override
	public IMetaRepresentation getElementMeta(String aElementId)
		{
		return mMeta;
		}

	@Override
	public ISpaceElements getElements(INKFRequestContext aContext) throws Exception
		{
		// The single element this overlay exposes pairs the generated unique id with the endpoint.
		return new SimpleSpaceElementsImpl(new SimpleIdentifierImpl(mElementId),mEndpoint);
		}

	@Override
	public String getResolvedElement(INKFRequestReadOnly aRequest) throws Exception
		{
		// Matches the raw identifier and stops at the first matching rule; a null result means
		// this overlay does not claim the request.
		String result = null;
		String id = aRequest.getIdentifier();
		for (RegexRewriterRule rule : mRules)
			{
			if (rule.matches(id))
				{
				result = mElementId;
				break;
				}
			}
		return result;
		}

	@Override
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
		{
		return IStandardEndpoint.NO_SPACES;
		}
	}
