/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.urii.impl.DorviTorException;

public class NKFException extends DorviTorException {
	public NKFException(String aId, String aMessageKey, Throwable aCause) {
		super(aId, aMessageKey, aCause);
	}
}
