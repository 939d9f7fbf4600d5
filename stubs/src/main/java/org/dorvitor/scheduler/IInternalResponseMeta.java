/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.scheduler;

public interface IInternalResponseMeta {
	IExpiry getExpiry();

	/** @return what computing the response cost, in milliseconds */
	long getTotalCost();

	/** @return the response's headers, which change how its representation is to be used */
	Object getUserMetaData();
}
