/*
 * Bridges a servlet request and response pair into an inner request and writes the inner result
 * back as HTTP. The constructor reads an optional XML config of rewrite rules, method translation
 * and content negotiation, and builds endpoint meta whose grammar is a choice of the rewrite
 * patterns. getResolvedElement claims identifiers that match any rule. onRequest rewrites the
 * identifier, layers an HTTPRequestSpace into the request scope, issues the inner request (once
 * per acceptable MIME type when negotiating), then writes status, headers, cookies and body.
 * Failures go to handleException, which serializes the exception and writes it directly or through
 * a configured handler.
 */
package org.dorvitor.servlet.http;

import java.io.ByteArrayOutputStream;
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
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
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
import org.dorvitor.servlet.http.rep.IHttpRedirect;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.urii.impl.DorviTorException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HTTPBridgeOverlayConfig implements ConfiguredOverlayImpl.IConfig
{

	/**
	 * Inner-response header name; writeHeaders turns its value, read as seconds, into Expires and
	 * Cache-Control headers.
	 */
	public static final String HTTP_CACHE_EXPIRES_DELTA_SECONDS = "HTTP_CACHE_EXPIRES_DELTA_SECONDS";
	
	/**
	 * Applied in config order in onRequest, each rule rewriting the result of the one before; a
	 * match by any rule makes getResolvedElement claim the request.
	 */
	private final RegexRewriterRule[] mRules;
	private boolean mTranslateHTTPMethods = false;
	private boolean mNegotiateContent = false;
	/**
	 * onRequest sends the negotiated type as a request header only when this is exactly "header";
	 * any other value sends it as an argument named mimetype.
	 */
	private String mContentSignalType = "header";
	
	private final ISpace mDelegateSpace;
	private final String mExceptionHandler;
	private final IEndpoint mEndpoint;
	/**
	 * Identifier of the single element this overlay exposes; getElements publishes it and
	 * getResolvedElement returns it for matching requests.
	 */
	private final String mElementId;
	private final EndpointMetaImpl mMeta;

	public HTTPBridgeOverlayConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext, IEndpoint aEndpoint) throws Exception
	{
		mDelegateSpace = aDelegateSpace;
		// When this parameter is absent the field is null, and handleException then writes the
		// serialized exception itself as text/xml.
		mExceptionHandler = (String)aContext.getParamValue("exceptionHandler");
		mEndpoint = aEndpoint;
		
		Document config = null;
		// The config document is sourced only when the parameter exists; otherwise the defaults in
		// the else branch below apply.
		if(aContext.getParamValue("config")!=null)
		{
			config = (Document)aContext.source("param:config", Document.class);
		}
		
		// Collects each rewrite match pattern so the endpoint grammar accepts the identifiers the
		// rules cover; without a config it stays empty.
		IGrammarGroup grammarRoot = BNFGrammarFactory.createChoiceGroup(null);

		if(config!=null)
		{
			XMLReadable c = new XMLReadable(config);
			List<RegexRewriterRule> rules = new ArrayList<RegexRewriterRule>();
			Iterator<Node> i = c.getNodes("/config/rewrite").iterator();
			while(i.hasNext())
			{
				// Each rewrite element supplies a match pattern and its replacement; the same
				// pattern is also added to the grammar choice.
				XMLReadable rewrite = new XMLReadable(i.next());
				String match = rewrite.getText("match");
				String to = rewrite.getText("to");
				RegexRewriterRule rule = new RegexRewriterRule(match, to);
				rules.add(rule);
				BNFGrammarFactory.createRegex(grammarRoot, match);
			}
			
			mRules = new RegexRewriterRule[rules.size()];
			rules.toArray(mRules);
			
			c = new XMLReadable(config);
			Iterator<Node> i2 = c.getNodes("/config").iterator();
			
			// With several /config nodes the last one decides, and any text other than exactly
			// "true" leaves translation off.
			while(i2.hasNext())
			{
			    XMLReadable httpBridge = new XMLReadable(i2.next());
			    String translate = httpBridge.getText("translateHTTPMethods");
			    
			    
			    mTranslateHTTPMethods = "true".equals(translate); 
			}
			
			
			c = new XMLReadable(config);
			Iterator<Node> i3 = c.getNodes("/config").iterator();
			
			while(i3.hasNext())
                        {
                            XMLReadable httpBridge = new XMLReadable(i3.next());
                            // Negotiation turns on only for "header" or "argument"; each node
                            // overwrites the stored signal type.
                            mContentSignalType = httpBridge.getText("negotiateContent");
                            if ("header".equals(mContentSignalType) || "argument".equals(mContentSignalType))
                            {
                                mNegotiateContent = true;
                                
                            }
                        }
		}
		else
		{
			mRules = new RegexRewriterRule[1];
			mRules[0] = new RegexRewriterRule("(htt(p|ps)://.*)", "$1");
			mTranslateHTTPMethods = false;
		}

		mElementId = Utils.generateUniqueEndpointIdentifier(mDelegateSpace, aEndpoint, "HTTPBridgeOverlayConfig");
		IIdentifierGrammar grammar = BNFGrammarFactory.createGrammar(grammarRoot, aContext.getKernelContext().getKernel().getLogger());
		// Meta takes the grammar built from the rewrite patterns and declares no arguments,
		// responses or exceptions; the extra field marks it private.
		mMeta = new EndpointMetaImpl("HTTPBridge", null, null, null, 1, grammar, EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS);
		mMeta.addAdditionalField("private", true);
		
		System.out.println("Translating HTTP Methods [" + mTranslateHTTPMethods + "]");
		System.out.println("Negotiating Content [" + mNegotiateContent + "]");
	}

	/**
	 * The primary of the incoming request must be an Object array holding the servlet request at
	 * index 0 and the servlet response at index 1.
	 */
	public void onRequest(String aID, INKFRequestContext context) throws Exception
	{
	    System.out.println("onRequest() at HTTPBridge");
		Object[] args = (Object[])context.getThisRequest().getPrimary();
		HttpServletRequest httpRequest = (HttpServletRequest)args[0];
		HttpServletResponse httpResponse = (HttpServletResponse)args[1];
		String innerID = context.getThisRequest().getIdentifier();
		// Decoding happens before the rules run, so patterns are matched against decoded text.
		innerID=Utils.decode(innerID);
		
		if(mRules.length>0)
		{
			for(RegexRewriterRule rule : mRules)
			{
				if(rule.matches(innerID))
				{
					innerID=rule.map(innerID);
				}
			}
		}
		// Declared outside the try so the catch blocks can pass them on; they remain null when a
		// failure occurs before they are built.
		INKFResponseReadOnly innerResponse = null;
		HTTPRequestSpace httpRequestSpace = null;
		IRequestScopeLevel injectionScope = null;
		try
		{
			String httpMethod = httpRequest.getMethod();
			// Only GET and HEAD are negotiated; every other method takes the single-request branch
			// below.
			if (mNegotiateContent && ("GET".equals(httpMethod) || "HEAD".equals(httpMethod)))
			{
			    System.out.println("Yes, we are doing content negotiation");
			    String acceptHeader = httpRequest.getHeader("Accept");
			    System.out.println("The Accept header is [" + acceptHeader + "]");
			    
			    // Entries come back highest q first, and each is tried in turn as a candidate
			    // response type.
			    MimeTypePriority[] mimeTypes = parseAcceptHeader(acceptHeader);
			    boolean requestFailed = true;
			    boolean mimeTypeAvailable = true;
			    // The loop stops at the first successful request, or once an end value has been
			    // handled, even if that request then fails.
			    for (int i=0; i<mimeTypes.length && requestFailed && mimeTypeAvailable; i++)
			    {
			        MimeTypePriority mimeType = mimeTypes[i];
			        System.out.println(mimeType);
			        INKFRequest request;
			        // For an end value, a positive q issues the plain inner request with no
			        // mimetype, while a zero q issues active:failureResult; either way no later
			        // entry is tried.
			        if (mimeType.isEndValue()) {
			            System.out.println("We have an endvalue");
			            if (0f < mimeType.getPriority()) {
			                //Endvalue has a non-zero score and will be allowed
                                    
			                httpRequestSpace = new HTTPRequestSpace(httpRequest);
			                // The HTTP request space is added over the current request scope as a
			                // durable level, and the delegate space above it as a non-durable
			                // level; the inner request runs in that scope.
			                injectionScope = RequestScopeLevelImpl.createDurableScopeLevel(httpRequestSpace,
			                        context.getKernelContext().getThisKernelRequest().getRequestScope());
			                injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, injectionScope);
			                httpRequestSpace.onCommissionSpace(context.getKernelContext().getKernel());

			                request = context.createRequest(innerID);
			                request.setRequestScope(injectionScope);
			                request.setRepresentationClass(IBinaryStreamRepresentation.class);
			                setVerb(context, request, httpRequest);

			                mimeTypeAvailable = false;
			            }
			            else
			            {
			                //EndValue has a zero score
			                request = context.createRequest("active:failureResult");
			                mimeTypeAvailable = false;
			            }		            
			        }
			        else
			        {
			            System.out.println("We don't have an endvalue");
                                    
                                    // Every attempt builds a fresh space and scope, so after the
                                    // loop httpRequestSpace and injectionScope belong to the last
                                    // attempt made.
                                    httpRequestSpace = new HTTPRequestSpace(httpRequest);
                                    injectionScope = RequestScopeLevelImpl.createDurableScopeLevel(httpRequestSpace,
                                            context.getKernelContext().getThisKernelRequest().getRequestScope());
                                    injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, injectionScope);
                                    System.out.println("Before space commission");
                                    httpRequestSpace.onCommissionSpace(context.getKernelContext().getKernel());
                                    System.out.println("After space commission");

                                    request = context.createRequest(innerID);
                                    request.setRequestScope(injectionScope);
                                    request.setRepresentationClass(IBinaryStreamRepresentation.class);
                                    setVerb(context, request, httpRequest);

                                    System.out.println("Content signal [" + mContentSignalType + "]");
                                    if ("header".equals(mContentSignalType))
                                    {
                                        // The third argument is true, which the log message below
                                        // reports as a sticky header.
                                        request.setHeader("mimetype", mimeType.getMimeType(), true);
                                        System.out.println("Set sticky header mimetype to [" + mimeType.getMimeType());
                                    }
                                    else
                                    {
                                        request.addArgument("mimetype", mimeType.getMimeType());
                                        System.out.println("Set argument mimetype to [" + mimeType.getMimeType() + "]");
                                    }
                                

			        }
                                try
                                {
			            // A success clears requestFailed, which ends the loop.
			            innerResponse = context.issueRequestForResponse(request);
			            requestFailed = false;
                                }
                                catch (DorviTorException e) {
                                    System.out.println("Exception ID: [" + e.getDeepestId() + "]");
                                    // Only these two deepest ids count as the type being rejected,
                                    // letting the loop try the next entry; any other exception is
                                    // rethrown to the outer handlers.
                                    if ("Request Resolution Failure".equals(e.getDeepestId()) | "Unsupported Mime type".equals(e.getDeepestId()))
                                    {
                                        System.out.println("Proposed MIME type rejected");
                                    }
                                    else
                                    {
                                        System.out.println("Re-throwing Exception");
                                        throw e;
                                    }
                                }
			    }
			    System.out.println("Request failed [" + requestFailed + "]");
			    // When no entry produced a response, the client gets 406 and the method returns
			    // before the closing createResponseFrom call.
			    if (requestFailed)
			    {
			        httpResponse.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
			        return;
			    }
			}
			else
			{
			    // Without negotiation the scope and request are built once, the same way as in the
			    // loop.
			    System.out.println("No content negotiation");
			    httpRequestSpace = new HTTPRequestSpace(httpRequest);
			    injectionScope = RequestScopeLevelImpl.createDurableScopeLevel(httpRequestSpace,
                                context.getKernelContext().getThisKernelRequest().getRequestScope());
			    injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, injectionScope);
			    httpRequestSpace.onCommissionSpace(context.getKernelContext().getKernel());

			    INKFRequest request = context.createRequest(innerID);
			    request.setRequestScope(injectionScope);
			    request.setRepresentationClass(IBinaryStreamRepresentation.class);
			    setVerb(context, request, httpRequest);
			    innerResponse = context.issueRequestForResponse(request);
			}


			// The cast holds because every inner request built above asks for
			// IBinaryStreamRepresentation.
			IBinaryStreamRepresentation innerRepresentation = (IBinaryStreamRepresentation)innerResponse.getRepresentation();
			

			// Must run before writeHeaders, which reads cookies, headers, status and redirect
			// state back from the request space.
			httpRequestSpace.applyResponseMetadata(innerResponse.getHeaders(), context);
			// A redirect header sets the status and Location directly; cookies and headers held in
			// the request space are not written on this path.
			if(innerResponse.hasHeader(IHttpRedirect.HTTP_REDIRECT_METADATA_IDENTIFIER))
			{
				IHttpRedirect redirect=(IHttpRedirect)innerResponse.getHeader(IHttpRedirect.HTTP_REDIRECT_METADATA_IDENTIFIER);
				httpResponse.setStatus(redirect.getType());
				httpResponse.setHeader("Location", redirect.getURL());
				// For 300 the body lists each choice on its own line; other redirect types pass on
				// the inner body when there is one.
				if(redirect.getType()==HttpServletResponse.SC_MULTIPLE_CHOICES)
				{
					// multiple choices: list the alternatives as plain text
					httpResponse.setContentType("text/plain");
					OutputStreamWriter w = new OutputStreamWriter(httpResponse.getOutputStream());
					for(String s : redirect.getChoices())
					{
						w.write(s);
						w.write("\n");
					}
					w.close();
				}
				else if(innerRepresentation!=null)
				{
					writeStream(innerRepresentation, httpResponse, innerResponse.getMimeType(), httpRequest);
				}
			}
			else
			{
				// writeHeaders returns false once it has sent a redirect, and then no body is
				// written.
				boolean writestream = writeHeaders(innerResponse,httpResponse,httpRequestSpace);

				if( (innerRepresentation!=null) && (writestream) )
				{
					String method = httpRequest.getMethod();
					if(method.equals("GET") || method.equals("HEAD"))
					{
						// The ETag is the representation's hashCode in quoted hex, e.g. 255 gives
						// "ff" in quotes; an exact string match with If-None-Match gives 304 and
						// no body.
						if(!innerResponse.isExpired())
						{
							String etag = httpRequest.getHeader("If-None-Match");
							String tagString = "\"" + Integer.toHexString(innerRepresentation.hashCode()) + "\"";
							httpResponse.setHeader("ETag", tagString);
							if (tagString.equals(etag))
							{
								writestream = false;
								httpResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
							}
						}
					}
					// HEAD never gets a body; Last-Modified is set to the current time just before
					// writing.
					if(writestream && !method.equals("HEAD"))
					{
						httpResponse.setDateHeader("Last-Modified", System.currentTimeMillis());
						writeStream(innerRepresentation, httpResponse, innerResponse.getMimeType(), httpRequest);
					}
				}
				else if(writestream)
				{
					// Thrown inside the try, so it is caught and passed to handleException like
					// any other failure.
					throw context.createFormattedException("EX_NULL_RESPONSE", "MSG_NULL_RESPONSE", null, null);
				}
			}
		}
		catch(NKFException e)
		{
			// Exceptions of these two types are passed on unchanged.
			handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace);
		}
		catch(DorviTorError e)
		{
			handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace);
		}
		catch (Exception e)
		{
			// Any other exception is wrapped as EX_IN_HTTP_BRIDGE before handling.
			handleException(context.createFormattedException("EX_IN_HTTP_BRIDGE", null , null, e), context, injectionScope, httpResponse, httpRequest, httpRequestSpace);
		}



		// The servlet response is already written; the caller gets an empty response with expiry
		// 0.
		INKFResponse response = context.createResponseFrom(null);
		response.setExpiry(0);
	}
	
	/**
	 * Writes cookies, then headers, then cache headers, then status, then any redirect, and
	 * reports whether a body should follow.
	 */
	private boolean writeHeaders(INKFResponseReadOnly innerResponse,HttpServletResponse httpResponse,HTTPRequestSpace httpRequestSpace) throws IOException, NKFException
	{
		// if we get here we are good to go.
		boolean writestream = true;
		httpResponse.setHeader("Server", "DorviTor 4.0.2");
		
		Map cookies = httpRequestSpace.getResponseCookies();
		Iterator i = cookies.keySet().iterator();
		while(i.hasNext())
		{
			Cookie c = (Cookie)cookies.get(i.next());
			httpResponse.addCookie(c);
		}
		
		Map headers = httpRequestSpace.getResponseHeaders();
		i = headers.keySet().iterator();
		while(i.hasNext())
		{
			String name = (String)i.next();
			Object value = headers.get(name);
			// A Long value becomes a date header, an Integer an int header, and anything else its
			// toString text.
			if(value instanceof Long)
			{
				httpResponse.setDateHeader(name, ((Long)value).longValue());
			}
			else if(value instanceof Integer)
			{
				httpResponse.setIntHeader(name, ((Integer)value).intValue());
			}
			else
			{
				httpResponse.setHeader(name, value.toString());
			}
		}
		// For example "60" gives Expires of now plus 60000 ms and Cache-Control "public,
		// max-age=60"; text that fails to parse skips Expires but still reaches Cache-Control.
		if (innerResponse.hasHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS))
		{
		    String vs = innerResponse.getHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS).toString();
                        try
                        {
                            httpResponse.setDateHeader("Expires", System.currentTimeMillis() + (Long.parseLong(vs) * 1000L));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        httpResponse.setHeader("Cache-Control", "public, max-age=" + vs);
		}
		
		// A redirect requested through the request space is sent after the status is set, and
		// suppresses the body.
		httpResponse.setStatus(httpRequestSpace.getResponseCode());
		if (httpRequestSpace.shouldRedirect())
		{
			httpResponse.sendRedirect(httpRequestSpace.getResponseRedirect());
			writestream = false;
		}
		return writestream;
	}

	/**
	 * Sets Content-Encoding, content type and length from the representation, then streams it to
	 * the servlet output.
	 */
	private void writeStream(IBinaryStreamRepresentation innerRepresentation, HttpServletResponse httpResponse, String mimeType, HttpServletRequest httpRequest ) throws Exception
	{
		String encoding = innerRepresentation.getEncoding();
		if(encoding!=null)
		{
			// For "gzip" alone gp is 0 and encoding becomes null; for "UTF-8,gzip" gp is 6 and the
			// text before the separator, "UTF-8", remains the charset.
			int gp = encoding.indexOf("gzip");
			if(gp>=0)
			{
				httpResponse.setHeader("Content-Encoding","gzip");
				if(gp>0)
				{
					encoding = encoding.substring(0,gp-1); // has another encoding as well
				}
				else
				{
					encoding = null; //gzip is only encoding
				}
			}
		}

		if(mimeType!=null)
		{	
			if(mimeType.equals("application/xhtml+xml"))
			{
				String userAgent = httpRequest.getHeader("User-Agent");
				// MSIE user agents get application/xhtml+xml relabelled as text/html.
				if(userAgent!=null && userAgent.contains("MSIE"))
				{ 
					//IE does not handle application/xhtml+xml, serve it as text/html
					mimeType="text/html";
				}
			}
			// A remaining charset is appended only to text/ types, e.g. text/html with UTF-8 gives
			// text/html;charset=UTF-8.
			if(encoding!=null && mimeType.startsWith("text/"))
			{
				mimeType += ";charset=" + encoding;
			}
			httpResponse.setContentType(mimeType);
		}
		// Content-Length is set only when the representation can report its length.
		if(innerRepresentation instanceof IReadableBinaryStreamRepresentation)
		{
			IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)innerRepresentation;
			httpResponse.setContentLength(rbs.getContentLength());
		}
		OutputStream s = httpResponse.getOutputStream();
		innerRepresentation.write(s);
	}

	/**
	 * reset fails when the response is already committed; the exception is then only logged and
	 * nothing more is written.
	 */
	private void handleException(Throwable e, INKFRequestContext context, IRequestScopeLevel injectionContext, HttpServletResponse httpResponse, HttpServletRequest httpRequest, HTTPRequestSpace httpRequestSpace) throws Exception
	{
		try
		{
			httpResponse.reset();
		}
		catch (IllegalStateException ies)
		{
			context.logRaw(3,"Exception but HTTPResponse is complete cannot be reset. " + e.getMessage());
			return;
		}

		try
		{
			// The exception is serialized by a literal:exception request carrying it as primary
			// argument, in the injection scope, which may be null.
			INKFRequest req = context.createRequest("literal:exception");
			req.setVerb(32);
			req.addPrimaryArgument(e);
			req.setRepresentationClass(IBinaryStreamRepresentation.class);
			req.setRequestScope(injectionContext);
			Object serializedException = context.issueRequest(req);

			// Without a handler the serialized form is written as text/xml; with one it goes in as
			// the operand and the handler's response is written with the normal header logic.
			if (mExceptionHandler == null)
			{
				httpResponse.setContentType("text/xml");
				OutputStream s = httpResponse.getOutputStream();
				IBinaryStreamRepresentation result = (IBinaryStreamRepresentation)serializedException;
				result.write(s);
				s.close();
			}
			else
			{
				req = context.createRequest(mExceptionHandler);
				req.setRequestScope(injectionContext);
				req.addArgumentByValue("operand", serializedException);
				req.setRepresentationClass(IBinaryStreamRepresentation.class);
				INKFResponseReadOnly<IBinaryStreamRepresentation> response = context.issueRequestForResponse(req);
				// As in onRequest, the handler's metadata has to reach the request space before
				// writeHeaders reads it.
				httpRequestSpace.applyResponseMetadata(response.getHeaders(), context);
				boolean writestream = writeHeaders(response,httpResponse,httpRequestSpace);
				if (writestream)
				{
					writeStream(response.getRepresentation(), httpResponse, response.getMimeType(), httpRequest);
				}
			}
		}
		catch (Exception logException)
		{
			// If serialising or handling fails, the original DorviTor exception or error is
			// rethrown; any other throwable gives way to the failure itself.
			context.logRaw(1,logException.toString());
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
				//The logException could be anything. We throw this so it can go into the log
				//as we should never be getting here....
				throw logException;
			}
		}
	}


	/**
	 * The same meta is returned for any element id, since there is only one element.
	 */
	@Override
	public IMetaRepresentation getElementMeta(String aElementId) {
		return mMeta;
	}
	
	@Override
	public ISpaceElements getElements(INKFRequestContext aContext) throws Exception {
		return new SimpleSpaceElementsImpl(new SimpleIdentifierImpl(mElementId), mEndpoint);
	}

	/**
	 * Returns mElementId when any rule matches the identifier, otherwise null; the identifier is
	 * matched as received, whereas onRequest decodes it first.
	 */
	@Override
	public String getResolvedElement(INKFRequestReadOnly aRequest)
			throws Exception {
		String result = null;
		String id = aRequest.getIdentifier();
		for(RegexRewriterRule rule : mRules)
		{
			if(rule.matches(id))
			{
				result = mElementId;
				break;
			}
		}
		return result;
	}

	@Override
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception {
		// The overlay exposes no inner spaces.
		return IStandardEndpoint.NO_SPACES;
	}


	/**
	 * Reads the body only for non-form content types with a positive Content-Length; forms and
	 * empty or unknown-length bodies give null.
	 */
	private IReadableBinaryStreamRepresentation getBodyContent(HttpServletRequest request) throws IOException 
	{
		IReadableBinaryStreamRepresentation content = null;
		String mime = request.getContentType();
		if(mime==null || (mime!=null &&
				!mime.startsWith("application/x-www-form-urlencoded") &&
				!mime.startsWith("multipart/form-data") )) 
		{
			//if not a form and has length then we read the body content
			if(request.getContentLength()>0)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Utils.pipe(request.getInputStream(), baos);
				// The whole body is buffered in memory and tagged with the request's character
				// encoding.
				content = new ByteArrayRepresentation(baos, request.getCharacterEncoding());
			}
		}
		return content;
	}
	
	/**
	 * When translation is off this does nothing, leaving the request's default verb; GET, HEAD and
	 * unknown methods share one verb.
	 */
	private void setVerb(INKFRequestContext context, INKFRequest request, HttpServletRequest httpRequest) throws IOException
	{
	    //If overlay translates HTTP methods
	    if(mTranslateHTTPMethods)
            {
                String httpMethod = httpRequest.getMethod();
                if("GET".equals(httpMethod) || "HEAD".equals(httpMethod))
                {
                    request.setVerb(1);
                }
                else if("DELETE".equals(httpMethod))
                {
                    request.setVerb(8);
                }
                else if("POST".equals(httpMethod) || "PUT".equals(httpMethod))
                {
                    // POST and PUT carry the body as primary argument, or an empty string when
                    // getBodyContent returns null.
                    request.setVerb(2);
                    Object content = getBodyContent(httpRequest);
                    if(content!=null)
                    {
                        request.addPrimaryArgument(content);
                    }
                    else
                    {
                        request.addPrimaryArgument("");
                    }
                }
                else
                {
                    // unknown verb just do a source.
                    request.setVerb(1);
                    context.logRaw(5, "Unsupported HTTP method [" + httpMethod + "]");
                }
            }
	}
	
	/**
	 * Splits on commas. The type is the text before the first ';', and the q text is whatever
	 * follows '=' in the first parameter, defaulting to "1.0". E.g. "text/html;q=0.8, image/png"
	 * gives text/html with "0.8" and image/png with "1.0". A missing header accepts any type, like
	 * the wildcard type.
	 */
	private MimeTypePriority[] parseAcceptHeader(String acceptHeader)
	{
	    // The q text is whatever follows '=' in the first parameter, whatever its name, so
	    // text/html;level=1 gives "1"; a parameter without '=' falls back to "1.0".
	    String[] typeSpecification = (acceptHeader == null ? "*/*" : acceptHeader).split(",");
	    
	    MimeTypePriority[] mimeTypeOrderedList = new MimeTypePriority[typeSpecification.length];
	    for (int i=0; i<typeSpecification.length; i++)
	    {
	        String mimeType = typeSpecification[i].split(";")[0];

	        String qValue;
	        try {
                        String q = typeSpecification[i].split(";")[1];
                        qValue = q.split("=")[1];
                    }
	        catch (ArrayIndexOutOfBoundsException e) {
	            qValue = "1.0";
	        }
	        
	        mimeTypeOrderedList[i] = new MimeTypePriority(mimeType.trim(), qValue);
	    }
		
	    // Bubble sort descending by priority; the strict comparison keeps equal priorities in
	    // header order, e.g. "a;q=0.5, b, c;q=0.5" gives b, a, c.
	    int n = mimeTypeOrderedList.length;
	    for (int pass=1; pass < n; pass++) {    
            for (int i=0; i < n - pass; i++) {
                if (mimeTypeOrderedList[i].getPriority() < mimeTypeOrderedList[i+1].getPriority())
                {
                    // exchange elements
                    MimeTypePriority temp = mimeTypeOrderedList[i]; 
                    mimeTypeOrderedList[i] = mimeTypeOrderedList[i+1]; 
                    mimeTypeOrderedList[i+1] = temp;
                }
            }
	    }
	    
	    return mimeTypeOrderedList;
	}


}
