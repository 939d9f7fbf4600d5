/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.urii.impl;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.urii.IResolution;

/** A space that serves res:/PATH from the files of a folder, after the endpoints added to it. */
public class ResourceSpaceImpl extends SimpleSpaceImpl {
	private static final String PREFIX = "res:/";

	private final File mRoot;

	public ResourceSpaceImpl(File aRoot) {
		mRoot = aRoot;
	}

	public IResolution resolve(INKFRequestReadOnly aRequest) throws Exception {
		IResolution result = super.resolve(aRequest);
		String id = aRequest.getIdentifier();
		if (result == null && id.startsWith(PREFIX) && getFile(id).isFile()) {
			result = new ResolutionImpl(this::onRequest, id, null);
		}
		return result;
	}

	private File getFile(String aIdentifier) {
		return new File(mRoot, aIdentifier.substring(PREFIX.length()));
	}

	private void onRequest(String aElementId, INKFRequestContext aContext) throws Exception {
		File file = getFile(aElementId);
		String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
		aContext.createResponseFrom(new ByteArrayRepresentation(Files.readAllBytes(file.toPath()), null))
			.setMimeType(mimeType == null ? "application/octet-stream" : mimeType);
	}
}
