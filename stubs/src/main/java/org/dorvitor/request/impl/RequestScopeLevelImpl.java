/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/** A scope level; the stand-in treats durable and non-durable levels alike. */
public class RequestScopeLevelImpl implements IRequestScopeLevel {
	private final ISpace mSpace;

	private final IRequestScopeLevel mParent;

	private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent) {
		mSpace = aSpace;
		mParent = aParent;
	}

	public static IRequestScopeLevel createDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent) {
		return new RequestScopeLevelImpl(aSpace, aParent);
	}

	public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent) {
		return new RequestScopeLevelImpl(aSpace, aParent);
	}

	public ISpace getSpace() {
		return mSpace;
	}

	public IRequestScopeLevel getParent() {
		return mParent;
	}

	public int getDepth() {
		return mParent == null ? 0 : mParent.getDepth() + 1;
	}
}
