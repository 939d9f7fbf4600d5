/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation {
	int getContentLength();

	InputStream getInputStream() throws IOException;
}
