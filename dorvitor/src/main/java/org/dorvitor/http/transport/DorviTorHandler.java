/*
 * Bridges Jetty into DorviTor: handle turns each servlet request into a DorviTor request on its
 * full URL, issues it synchronously and, on any failure, writes a plain-text 500 reply itself.
 * registerContext must be called before the first request, since handle reads the stored context,
 * and destroy clears that context again.
 */
package org.dorvitor.http.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.handler.AbstractHandler;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.urii.IDorviTorThrowable;

/**
 *  Synchronous handler for Jetty integration
 */
public class DorviTorHandler extends AbstractHandler implements IDorviTorHandler
	{
	
	private INKFRequestContext mContext;
	/**
	 * Incremented for every call that reaches the try block, including calls that then fail, and
	 * read by requestCount.
	 */
	private AtomicInteger mRequestCount = new AtomicInteger();

    public void destroy()
    	{
    	super.destroy();
    	mContext = null;
    	}

    public void registerContext(INKFRequestContext aContext)
		{
		mContext = aContext;
		mContext.logFormatted(2,"MSG_REGISTERED_SYNC_HANDLER",new Object[] {null});
		}

	/**
	 * Each Jetty request becomes a DorviTor request for the full request URL, with the servlet
	 * pair as its primary argument. It is issued synchronously, so the response is complete when
	 * this returns.
	 */
	public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException 
		{
		try
			{
			mRequestCount.incrementAndGet();
		
			INKFRequest req = mContext.createRequest(request.getRequestURL().toString());
			req.addPrimaryArgument(new Object[] {request, response});
			mContext.issueRequestForResponse(req);
			
			}
		catch (Throwable t)
			{
			//report serious error
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setDateHeader("Expires", 0);
			response.setContentType("text/plain");
			response.setHeader("Server", HTTPTransportEndpoint.getServerHeader());
			OutputStream os = response.getOutputStream();
			PrintWriter pw = new PrintWriter(os);
			// DorviTor throwables are shown by their own text, while any other throwable puts its
			// full stack trace into the body.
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
			// Runs on success and on failure alike, so the response is committed before control
			// returns to Jetty.
			response.flushBuffer();
			}
		}
	
	@Override
	public int requestCount()
		{
		return mRequestCount.get();
		}
	}
