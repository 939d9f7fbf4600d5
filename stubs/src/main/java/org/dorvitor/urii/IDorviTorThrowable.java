/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii;

public interface IDorviTorThrowable {
	String getId();
}
