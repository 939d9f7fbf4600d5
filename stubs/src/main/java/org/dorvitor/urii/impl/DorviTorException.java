/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii.impl;

import org.dorvitor.urii.IDorviTorException;

public class DorviTorException extends IDorviTorException {
	private final String mId;

	public DorviTorException(String aId, String aMessage, Throwable aCause) {
		super(aMessage, aCause);
		mId = aId;
	}

	public String getId() {
		return mId;
	}

	/** @return the id of the deepest DorviTorException among this one and its causes */
	public String getDeepestId() {
		String result = mId;
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof DorviTorException) {
				result = ((DorviTorException)cause).mId;
			}
		}
		return result;
	}

	public String toString() {
		return mId + (getMessage() == null ? "" : ": " + getMessage());
	}
}
