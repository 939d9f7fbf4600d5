/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.meta;

/** The elements a space or overlay exposes. */
public interface ISpaceElements {
}
