/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii;

/** Metadata that describes an endpoint. */
public interface IMetaRepresentation {
}
