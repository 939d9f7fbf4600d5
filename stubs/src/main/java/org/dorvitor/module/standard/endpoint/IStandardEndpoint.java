/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.urii.ISpace;

public interface IStandardEndpoint {
	ISpace[] NO_SPACES = new ISpace[0];
}
