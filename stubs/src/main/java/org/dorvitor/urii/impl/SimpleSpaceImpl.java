/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;

/** A space of endpoints, asked in the order they were added. */
public class SimpleSpaceImpl implements ISpace {
	private final List<Object[]> mEndpoints = new ArrayList<Object[]>();

	private boolean mCommissioned = true;

	/**
	 * @param aGrammar
	 *            a regular expression that the whole identifier must match; an overlay resolves
	 *            through its config and takes none
	 */
	public SimpleSpaceImpl addEndpoint(String aGrammar, IEndpoint aEndpoint) {
		mEndpoints.add(new Object[] {aGrammar, aEndpoint});
		return this;
	}

	public IResolution resolve(INKFRequestReadOnly aRequest) throws Exception {
		IResolution result = null;
		for (int i = 0; result == null && i < mEndpoints.size(); i++) {
			String grammar = (String)mEndpoints.get(i)[0];
			IEndpoint endpoint = (IEndpoint)mEndpoints.get(i)[1];
			if (endpoint instanceof ConfiguredOverlayImpl) {
				result = ((ConfiguredOverlayImpl)endpoint).resolve(aRequest);
			} else if (aRequest.getIdentifier().matches(grammar)) {
				result = new ResolutionImpl(endpoint, aRequest.getIdentifier(), null);
			}
		}
		return result;
	}

	public void decommission() {
		mCommissioned = false;
	}

	public boolean isCommissioned() {
		return mCommissioned;
	}
}
