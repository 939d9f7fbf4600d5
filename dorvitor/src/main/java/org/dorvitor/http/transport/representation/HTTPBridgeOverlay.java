/*
 * Overlay endpoint that, when configured, builds an HTTPBridgeOverlayConfig from the delegate
 * space, the delegate meta for the context and itself, and keeps it in mConfig.
 */
package org.dorvitor.http.transport.representation;

import org.dorvitor.http.transport.HTTPBridgeOverlayConfig;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;

public class HTTPBridgeOverlay extends ConfiguredOverlayImpl
{

    private HTTPBridgeOverlayConfig mConfig;
    
    public HTTPBridgeOverlay()
    {
        declareThreadSafe();
        declareUnhandledExceptionsExpired(false);
    }
    
    protected IConfig createConfig(INKFRequestContext aContext) throws Exception
    {
        // Each call replaces mConfig, so the field holds only the latest config built.
        mConfig = new HTTPBridgeOverlayConfig(getDelegateSpace(), getDelegateMeta(aContext), aContext, this);
        return mConfig;
    }
    
    
    /**
     * Nothing is released here; the previous config stays referenced by mConfig until createConfig
     * runs again.
     */
    protected void destroyConfig(IConfig aConfig) throws Exception
    {
        
    }
    
}
