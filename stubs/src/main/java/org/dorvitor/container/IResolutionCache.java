/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.container;

import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IResolution;

public interface IResolutionCache {
	/**
	 * @return null when nothing is cached for the request, else the IResolution and, as an Integer,
	 *         how many scope levels down the request's scope it resolved
	 */
	Object[] getResolution(IRequest aUnresolved);

	/** @param aUnresolvedScope how many scope levels the request passed before the one that resolved it */
	void putResolution(IRequest aUnresolved, int aUnresolvedScope, IResolution aResolution);
}
