/*
 * Overlay endpoint that hands all configured work to an HTTPBridgeOverlayConfig in the same
 * package, built from the delegate space, delegate meta, request context and this overlay.
 */
package org.dorvitor.servlet.http;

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
        // Every createConfig call overwrites mConfig, so only the newest config stays referenced
        // here.
        mConfig = new HTTPBridgeOverlayConfig(getDelegateSpace(), getDelegateMeta(aContext), aContext, this);
        return mConfig;
    }
    
    
    protected void destroyConfig(IConfig aConfig) throws Exception
    {
        
    }
    
}
