/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;

/** One element and its endpoint; the stand-in lists no elements. */
public class SimpleSpaceElementsImpl implements ISpaceElements {
	public SimpleSpaceElementsImpl(IIdentifier aIdentifier, IEndpoint aEndpoint) {
	}
}
