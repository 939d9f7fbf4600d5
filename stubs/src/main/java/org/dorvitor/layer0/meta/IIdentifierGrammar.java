/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.meta;

public interface IIdentifierGrammar {
}
