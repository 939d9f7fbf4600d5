/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequest extends INKFRequestReadOnly {
	void setVerb(int aVerb);

	void setRepresentationClass(Class aClass);

	void setRequestScope(IRequestScopeLevel aScope);

	void addPrimaryArgument(Object aValue);

	void addArgument(String aName, String aValue);

	void addArgumentByValue(String aName, Object aValue);

	void setHeader(String aName, Object aValue);

	/** A sticky header is handed on to the requests issued while this one is handled. */
	void setHeader(String aName, Object aValue, boolean aSticky);
}
