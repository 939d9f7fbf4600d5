/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly {
	String getIdentifier();

	int getVerb();

	Object getPrimary();

	Object getHeaderValue(String aName);
}
