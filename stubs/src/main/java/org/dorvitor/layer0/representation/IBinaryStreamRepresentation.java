/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation {
	/** @return the character encoding of the bytes, null when none */
	String getEncoding();

	void write(OutputStream aStream) throws IOException;
}
