/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii;

/** The kernel's checked exception; a class despite its name, for the files throw it. */
public abstract class IDorviTorException extends Exception implements IDorviTorThrowable {
	protected IDorviTorException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
