/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.container;

import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.nkf.NKFRequestImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.impl.DorviTorException;

/**
 * The kernel: its timer, logger and configuration, and the resolution of requests through their
 * scope, asking its resolution cache first.
 */
public class Kernel implements IKernel {
	private final ITimer mTimer = System::currentTimeMillis;

	private final Logger mLogger = Logger.getAnonymousLogger();

	private final IConfiguration mConfiguration;

	private IResolutionCache mResolutionCache;

	public Kernel(final Properties aProperties) {
		// its own handler, so that what is logged while the JVM shuts down is still printed
		mLogger.addHandler(new ConsoleHandler());
		mLogger.setUseParentHandlers(false);
		mConfiguration = new IConfiguration() {
			public int getInt(String aKey, int aDefault) {
				return (int)getLong(aKey, aDefault);
			}

			public long getLong(String aKey, long aDefault) {
				String value = aProperties.getProperty(aKey);
				return value == null ? aDefault : Long.parseLong(value.trim());
			}
		};
	}

	public ITimer getTimer() {
		return mTimer;
	}

	public Logger getLogger() {
		return mLogger;
	}

	/** Hands the kernel's configuration to the listener. */
	public void addConfigurationListener(IConfigurationListener aListener) {
		aListener.configurationChanged(mConfiguration);
	}

	public void setResolutionCache(IResolutionCache aResolutionCache) {
		mResolutionCache = aResolutionCache;
	}

	/**
	 * Walks the request's scope from the top level down; the first space that resolves it wins.
	 * 
	 * @return the IResolution and, as an Integer, how many levels down it resolved
	 */
	public Object[] resolve(NKFRequestImpl aRequest) throws Exception {
		IRequest request = aRequest.getKernelRequest(aRequest.getRequestScope());
		Object[] result = mResolutionCache == null ? null : mResolutionCache.getResolution(request);
		int levels = 0;
		for (IRequestScopeLevel level = aRequest.getRequestScope(); result == null && level != null; level = level.getParent()) {
			IResolution resolution = level.getSpace().resolve(aRequest);
			if (resolution != null) {
				result = new Object[] {resolution, levels};
				if (mResolutionCache != null) {
					mResolutionCache.putResolution(request, levels, resolution);
				}
			}
			levels++;
		}
		if (result == null) {
			throw new DorviTorException("Request Resolution Failure", aRequest.getIdentifier(), null);
		}
		return result;
	}
}
