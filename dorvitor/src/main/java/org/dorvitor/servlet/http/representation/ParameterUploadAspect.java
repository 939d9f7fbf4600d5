/*
 * Exposes one named part of a multipart request as a readable binary stream representation. The
 * encoding is always null, and the length and stream are looked up on the MultiPartRequest by name
 * on each call.
 */
package org.dorvitor.servlet.http.representation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.servlet.http.util.MultiPartRequest;

public class ParameterUploadAspect implements IReadableBinaryStreamRepresentation
	{
	private MultiPartRequest mRequest;
	private String mName;
	
	public ParameterUploadAspect(MultiPartRequest aRequest, String aName)
		{
		mRequest = aRequest;
		mName = aName;
		}
	
	@Override
	public String getEncoding()
		{
		return null;
		}

	@Override
	public void write(OutputStream aStream) throws IOException
		{
		// The part is fetched from the request again on every write, then its bytes are copied
		// into the caller's stream.
		InputStream is = mRequest.getInputStream(mName);
		Utils.pipeNoClose(is, aStream);
		}

	@Override
	public int getContentLength()
		{
		return mRequest.getContentLength(mName);
		}

	@Override
	public InputStream getInputStream() throws IOException
		{
		// Each call asks the request for the stream anew instead of caching one here.
		return mRequest.getInputStream(mName);
		}
	}
