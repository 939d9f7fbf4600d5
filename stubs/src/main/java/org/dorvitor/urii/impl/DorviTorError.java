/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii.impl;

import org.dorvitor.urii.IDorviTorThrowable;

public class DorviTorError extends Error implements IDorviTorThrowable {
	private final String mId;

	public DorviTorError(String aId) {
		super(aId);
		mId = aId;
	}

	public String getId() {
		return mId;
	}
}
