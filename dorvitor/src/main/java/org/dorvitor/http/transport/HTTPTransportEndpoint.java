/*
 * Builds and runs a Jetty server from the Jetty XML text in the "config" parameter. postCommission
 * configures the server, passes the context to each IDorviTorHandler child, then starts it.
 * preDecommission logs each such handler's request count and stops the server, so it relies on
 * postCommission having set mServer.
 */
package org.dorvitor.http.transport;

import java.io.ByteArrayInputStream;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.xml.XmlConfiguration;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * The HTTP transport: a Jetty server configured by the Jetty XML of its "config" parameter, whose
 * DorviTor handlers issue into the transport's space.
 */
public class HTTPTransportEndpoint
	{
	private Server mServer;
	
	public static String getServerHeader()
		{
		return "DorviTor 4.0.2";
		}
	
	public void postCommission(INKFRequestContext aContext) throws Exception
		{
		mServer = new Server();
		new XmlConfiguration(new ByteArrayInputStream(((String)aContext.getParamValue("config")).getBytes("UTF-8"))).configure(mServer);
		for (Handler handler : mServer.getChildHandlersByClass(IDorviTorHandler.class))
			{
			((IDorviTorHandler)handler).registerContext(aContext);
			}
		// Handlers are registered before start, so they already hold the context when serving
		// begins.
		mServer.start();
		}
	
	public void preDecommission(INKFRequestContext aContext) throws Exception
		{
		for (Handler handler : mServer.getChildHandlersByClass(IDorviTorHandler.class))
			{
			aContext.logFormatted(2, "MSG_HANDLER_REQUEST_COUNT", new Object[] {handler.getClass().getName(), ((IDorviTorHandler)handler).requestCount()});
			}
		mServer.stop();
		}
	}
