/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.scheduler;

public interface IExpiry {
	boolean isExpired(long aNow);
}
