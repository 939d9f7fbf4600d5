/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

public interface INKFResponse<T> extends INKFResponseReadOnly<T> {
	void setMimeType(String aMimeType);

	void setHeader(String aName, Object aValue);

	/** Expires the response aMillis from now; 0 expires it at once. Without it, it never expires. */
	void setExpiry(long aMillis);
}
