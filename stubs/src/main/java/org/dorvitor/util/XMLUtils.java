/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.util;

import java.io.IOException;
import java.io.Writer;

public class XMLUtils {
	/** Writes aIndent tabs and the element, its text escaped; null text gives an empty element. */
	public static void writeElement(Writer aWriter, String aName, String aText, int aIndent) throws IOException {
		for (int i = 0; i < aIndent; i++) {
			aWriter.write('\t');
		}
		aWriter.write("<" + aName + ">");
		if (aText != null) {
			aWriter.write(aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		aWriter.write("</" + aName + ">");
	}
}
