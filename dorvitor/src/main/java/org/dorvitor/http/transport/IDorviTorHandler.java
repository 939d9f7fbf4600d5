package org.dorvitor.http.transport;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * A Jetty handler that issues its requests into DorviTor through the transport's context
 */
public interface IDorviTorHandler
	{
	public void registerContext(INKFRequestContext aContext);
	
	public int requestCount();
	}
