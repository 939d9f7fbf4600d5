/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.container.config;

public interface IConfiguration {
	int getInt(String aKey, int aDefault);

	long getLong(String aKey, long aDefault);
}
