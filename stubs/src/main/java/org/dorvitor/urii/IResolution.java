/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii;

public interface IResolution {
	IEndpoint getEndpoint();

	String getElementId();

	/** @return the spaces put on top of the scope it resolved in for the endpoint's own requests, or null */
	ISpace[] getTransform();
}
