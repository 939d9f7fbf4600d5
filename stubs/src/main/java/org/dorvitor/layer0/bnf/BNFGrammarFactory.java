/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.bnf;

import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.dorvitor.layer0.meta.IIdentifierGrammar;

/** The stand-in resolves no request by grammar: a grammar here only describes an endpoint. */
public class BNFGrammarFactory {
	public static IGrammarGroup createChoiceGroup(IGrammarGroup aParent) {
		return new IGrammarGroup() {
		};
	}

	/** Adds a regular expression choice; one that does not compile fails here. */
	public static void createRegex(IGrammarGroup aGroup, String aRegex) {
		Pattern.compile(aRegex);
	}

	public static IIdentifierGrammar createGrammar(IGrammarGroup aRoot, Logger aLogger) {
		return new IIdentifierGrammar() {
		};
	}
}
