/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;

public interface ISpace {
	/** @return the resolution of the request in this space, null when the space does not resolve it */
	IResolution resolve(INKFRequestReadOnly aRequest) throws Exception;

	boolean isCommissioned();
}
