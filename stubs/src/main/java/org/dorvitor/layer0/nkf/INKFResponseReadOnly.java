/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

import java.util.Map;

public interface INKFResponseReadOnly<T> {
	T getRepresentation();

	String getMimeType();

	Map<String, Object> getHeaders();

	boolean hasHeader(String aName);

	Object getHeader(String aName);

	boolean isExpired();
}
