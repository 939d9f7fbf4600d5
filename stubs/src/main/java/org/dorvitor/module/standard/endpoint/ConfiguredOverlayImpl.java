/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.ResolutionImpl;

/**
 * An overlay over a delegate space, run by the config it creates when it is commissioned: the
 * config says which requests it resolves and handles them. Its endpoint's own requests go to the
 * delegate space, on top of the scope it resolved in.
 */
public abstract class ConfiguredOverlayImpl implements IEndpoint {
	public interface IConfig {
		void onRequest(String aElementId, INKFRequestContext aContext) throws Exception;

		IMetaRepresentation getElementMeta(String aElementId);

		ISpaceElements getElements(INKFRequestContext aContext) throws Exception;

		/** @return the element id the request resolves to, null when the overlay does not resolve it */
		String getResolvedElement(INKFRequestReadOnly aRequest) throws Exception;

		ISpace[] getSpaces(INKFRequestContext aContext) throws Exception;
	}

	private ISpace mDelegateSpace;

	private IConfig mConfig;

	protected abstract IConfig createConfig(INKFRequestContext aContext) throws Exception;

	protected abstract void destroyConfig(IConfig aConfig) throws Exception;

	/** The stand-in runs every endpoint on the issuing thread without a lock: nothing to declare. */
	protected void declareThreadSafe() {
	}

	/** The stand-in turns no unhandled exception into a response: nothing to declare. */
	protected void declareUnhandledExceptionsExpired(boolean aExpired) {
	}

	protected ISpace getDelegateSpace() {
		return mDelegateSpace;
	}

	/** @return null: the stand-in keeps no metadata of spaces */
	protected ISpaceMeta getDelegateMeta(INKFRequestContext aContext) {
		return null;
	}

	/** @param aContext holds the overlay's parameters */
	public void commission(ISpace aDelegateSpace, INKFRequestContext aContext) throws Exception {
		mDelegateSpace = aDelegateSpace;
		mConfig = createConfig(aContext);
	}

	public void decommission() throws Exception {
		destroyConfig(mConfig);
		mConfig = null;
	}

	public IResolution resolve(INKFRequestReadOnly aRequest) throws Exception {
		String elementId = mConfig.getResolvedElement(aRequest);
		return elementId == null ? null : new ResolutionImpl(this, elementId, new ISpace[] {mDelegateSpace});
	}

	public void onRequest(String aElementId, INKFRequestContext aContext) throws Exception {
		mConfig.onRequest(aElementId, aContext);
	}
}
