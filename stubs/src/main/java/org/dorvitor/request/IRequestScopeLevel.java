/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

public interface IRequestScopeLevel {
	ISpace getSpace();

	/** @return the level below this one, null at the bottom */
	IRequestScopeLevel getParent();

	/** @return the parent's depth + 1; 0 for a level with no parent */
	int getDepth();
}
