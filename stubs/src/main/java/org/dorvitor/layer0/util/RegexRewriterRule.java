/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexRewriterRule {
	private final Pattern mMatch;

	private final String mTo;

	public RegexRewriterRule(String aMatch, String aTo) {
		mMatch = Pattern.compile(aMatch);
		mTo = aTo;
	}

	/** @return true when the whole identifier matches */
	public boolean matches(String aIdentifier) {
		return mMatch.matcher(aIdentifier).matches();
	}

	/** @return the identifier rewritten to the rule's target, $n standing for the n-th group */
	public String map(String aIdentifier) {
		Matcher matcher = mMatch.matcher(aIdentifier);
		if (!matcher.matches()) {
			return aIdentifier;
		}
		StringBuffer result = new StringBuffer();
		matcher.appendReplacement(result, mTo);
		return result.toString();
	}
}
