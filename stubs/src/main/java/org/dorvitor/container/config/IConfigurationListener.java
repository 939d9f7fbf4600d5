/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.container.config;

public interface IConfigurationListener {
	void configurationChanged(IConfiguration aConfiguration);
}
