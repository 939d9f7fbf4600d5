/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.util;

import java.util.Arrays;

public class Utils {
	/** @return the array's elements as text, cut at aMaxChars */
	public static String arrayToString(Object[] aArray, int aMaxChars) {
		String result = Arrays.toString(aArray);
		return result.length() > aMaxChars ? result.substring(0, aMaxChars) : result;
	}
}
