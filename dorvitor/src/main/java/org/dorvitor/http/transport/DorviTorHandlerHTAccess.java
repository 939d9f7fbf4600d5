/*
 * Puts the inherited HTAccess check in front of the same synchronous DorviTor dispatch that
 * DorviTorHandler does. handle runs the inherited check first; if that leaves the Jetty request
 * marked handled, nothing more happens, otherwise the request is forwarded with the servlet pair
 * as its argument. Resources are looked up through LocalContextHandler, which turns each path into
 * a DorviTor request flagged for transparent pass-through and wraps the answer in a LocalResource.
 * registerContext must run before any request, because it both stores the context and installs the
 * local context handler as the protegee.
 */
package org.dorvitor.http.transport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.security.HTAccessHandler;
import org.mortbay.resource.Resource;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.urii.IDorviTorThrowable;

/**
 * Handler that performs authentication checks using HTAccess
 * before issuing requests onwards to the HTTPBridge
 */
public class DorviTorHandlerHTAccess extends HTAccessHandler implements IDorviTorHandler
	{
	
	private INKFRequestContext mContext;
	private AtomicInteger mRequestCount = new AtomicInteger();
	private ContextHandler mLocalContextHandler;
	
	/**
	 * The access file "htaccess" is not read from disk. It is resolved through LocalContextHandler
	 * as a DorviTor request.
	 */
	public DorviTorHandlerHTAccess()
		{
		super();
		
		//resolves resources such as the access file through DorviTor requests
		mLocalContextHandler = new LocalContextHandler();
		
		setAccessFile("htaccess");
		}

    public void destroy()
    	{
    	super.destroy();
    	mContext = null;
    	}

    public void registerContext(INKFRequestContext aContext)
		{
		
		mContext = aContext;
		mContext.logFormatted(2,"MSG_REGISTERED_SYNC_HANDLER",new Object[] {null});
		
		//resource lookups go through the local context handler
		super.setProtegee(mLocalContextHandler);
		}

	public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException 
		{
		super.handle(target, request, response, dispatch);
		
		Request basereq = (Request)request;

		// A true flag means the inherited check has already settled the reply, so the request is
		// neither forwarded nor counted.
		if (basereq.isHandled())
			{
			return;
			}
		
		// forward on
		try
			{
			// Only requests that got past the access check are counted here.
			mRequestCount.incrementAndGet();
		
			INKFRequest req = mContext.createRequest(request.getRequestURL().toString());
			req.addPrimaryArgument(new Object[] {request, response});
			mContext.issueRequestForResponse(req);
			}
		catch (Throwable t)
			{
			// report serious error
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setDateHeader("Expires", 0);
			response.setContentType("text/plain");
			response.setHeader("Server", HTTPTransportEndpoint.getServerHeader());
			OutputStream os = response.getOutputStream();
			PrintWriter pw = new PrintWriter(os);
			if (t instanceof IDorviTorThrowable)
				{
				pw.write(t.toString());
				}
			else
				{
				t.printStackTrace(pw);
				}
			pw.flush();
			}
		finally
			{
			response.flushBuffer();
			}
		}
	
	@Override
	public int requestCount()
		{
		return mRequestCount.get();
		}
	
	/**
	 * Resolves resource paths as DorviTor requests against the scheme and host of the request
	 * currently on this connection.
	 */
	private class LocalContextHandler extends ContextHandler
		{
		@Override
		public Resource getResource(String res) throws MalformedURLException
			{
			try
				{
				// The current Jetty connection supplies the request being served, so lookups go to
				// the same scheme and authority; these are joined to res with nothing in between,
				// so res must bring its own leading slash.
				URI uri = URI.create(HttpConnection.getCurrentConnection().getRequest().getRequestURL().toString());
				StringBuilder sb = new StringBuilder();
				sb.append(uri.getScheme());
				sb.append("://");
				sb.append(uri.getRawAuthority());
				sb.append(res);
				INKFRequest req = mContext.createRequest(sb.toString());
				req.setRepresentationClass(IReadableBinaryStreamRepresentation.class);
				// With this header set, HTTPBridgeOverlayConfig.onRequest only rewrites and
				// forwards the identifier, which matters because this request carries no servlet
				// pair as its argument.
				req.setHeader(HTTPBridgeOverlayConfig.HTTPBRIDGE_TRANSPARENT_PASS_THROUGH,true);
				INKFResponseReadOnly<IReadableBinaryStreamRepresentation> resp = mContext.issueRequestForResponse(req);
				return new LocalResource(resp);
				}
			catch (Exception e)
				{
				// Any failure, including a missing current connection, is logged and reported as a
				// null resource rather than thrown.
				mContext.logRaw(3, e.toString());
				return null;
				}
			}
		}
	
	/**
	 * Read-only view of one DorviTor response: only the input stream and the modification time
	 * carry data, exists is always true, and the other members return fixed null, false or zero
	 * answers.
	 */
	private class LocalResource extends Resource
	{
	private INKFResponseReadOnly<IReadableBinaryStreamRepresentation> mResponse;
	private long mLastModified;

	public LocalResource(INKFResponseReadOnly<IReadableBinaryStreamRepresentation> aResponse)
		{
		mResponse = aResponse;
		mLastModified = 0L;
		}

	@Override
	public Resource addPath(String aPath) throws IOException, MalformedURLException
		{
		return null;
		}

	@Override
	public boolean delete() throws SecurityException
		{
		return false;
		}

	@Override
	public boolean exists()
		{
		return true;
		}

	@Override
	public File getFile() throws IOException
		{
		return null;
		}

	@Override
	public InputStream getInputStream() throws IOException
		{
		return mResponse.getRepresentation().getInputStream();
		}

	@Override
	public String getName()
		{
		return null;
		}

	@Override
	public OutputStream getOutputStream() throws IOException, SecurityException
		{
		return null;
		}

	@Override
	public URL getURL()
		{
		return null;
		}

	@Override
	public boolean isDirectory()
		{
		return false;
		}

	@Override
	public long lastModified()
		{
		// Stays 0 until the response reports expiry, then becomes 1 and never goes back to 0.
		if (mResponse.isExpired())
			{
			mLastModified = 1;
			}
		return mLastModified;
		}

	@Override
	public long length()
		{
		return 0;
		}

	@Override
	public String[] list()
		{
		return null;
		}

	@Override
	public void release()
		{
		}

	@Override
	public boolean renameTo(Resource aDest) throws SecurityException
		{
		return false;
		}

	}
	
	}
