/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequest;

public interface INKFKernelContext {
	IKernel getKernel();

	/** @return the request being handled, in the scope it resolved in */
	IRequest getThisKernelRequest();
}
