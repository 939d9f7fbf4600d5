/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii.impl;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;

public class ResolutionImpl implements IResolution {
	private final IEndpoint mEndpoint;

	private final String mElementId;

	private final ISpace[] mTransform;

	public ResolutionImpl(IEndpoint aEndpoint, String aElementId, ISpace[] aTransform) {
		mEndpoint = aEndpoint;
		mElementId = aElementId;
		mTransform = aTransform;
	}

	public IEndpoint getEndpoint() {
		return mEndpoint;
	}

	public String getElementId() {
		return mElementId;
	}

	public ISpace[] getTransform() {
		return mTransform;
	}
}
