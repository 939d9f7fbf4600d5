/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.bnf;

/** A group of choices in an identifier grammar. */
public interface IGrammarGroup {
}
