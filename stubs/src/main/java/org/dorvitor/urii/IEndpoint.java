/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public interface IEndpoint {
	/** Handles a request that resolved to aElementId; the answer is given by aContext.createResponseFrom. */
	void onRequest(String aElementId, INKFRequestContext aContext) throws Exception;
}
