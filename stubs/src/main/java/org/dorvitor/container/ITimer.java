/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.container;

public interface ITimer {
	/** @return the time now in milliseconds, as near as the timer keeps it */
	long getApproximateTime();
}
