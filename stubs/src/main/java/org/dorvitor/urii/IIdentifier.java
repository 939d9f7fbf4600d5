/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii;

/** An identifier; its text is its toString(). */
public interface IIdentifier {
}
