/*
 * Overlay endpoint that builds an HTTPBridgeOverlayConfig from its delegate space, delegate
 * metadata and the request context whenever the base class asks for configuration. The constructor
 * declares it thread-safe and passes false to declareUnhandledExceptionsExpired.
 */
package org.dorvitor.servlet.http.representation;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.servlet.http.HTTPBridgeOverlayConfig;

public class HTTPBridgeOverlay extends ConfiguredOverlayImpl
	{
	private HTTPBridgeOverlayConfig mConfig;
	
	public HTTPBridgeOverlay()
		{
		declareThreadSafe();
		declareUnhandledExceptionsExpired(false);
		}
	
	@Override
	protected IConfig createConfig(INKFRequestContext aContext)
		throws Exception
		{
		 // The config is kept in a field as well as returned, and each call replaces the previous
		 // one.
		 mConfig = new HTTPBridgeOverlayConfig(getDelegateSpace(), getDelegateMeta(aContext),  aContext, this);
		 return mConfig;
		}

	@Override
	protected void destroyConfig(IConfig aOldConfig) throws Exception
		{
		// nop
		}
	}
