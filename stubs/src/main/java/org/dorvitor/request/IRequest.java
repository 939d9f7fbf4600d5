/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.request;

import org.dorvitor.urii.IIdentifier;

public interface IRequest {
	IIdentifier getIdentifier();

	/** @return 1 source (the default), 2 sink, 8 delete, 32 transrept */
	int getVerb();

	/** @return the class the issuer asks for, null for any */
	Class getRepresentationClass();

	IRequestScopeLevel getRequestScope();
}
