/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.urii;

import org.dorvitor.urii.IIdentifier;

public class SimpleIdentifierImpl implements IIdentifier {
	private final String mIdentifier;

	public SimpleIdentifierImpl(String aIdentifier) {
		mIdentifier = aIdentifier;
	}

	public String toString() {
		return mIdentifier;
	}
}
