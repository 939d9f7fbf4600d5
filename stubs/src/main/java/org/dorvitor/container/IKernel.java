/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.container;

import java.util.logging.Logger;

public interface IKernel {
	ITimer getTimer();

	Logger getLogger();
}
