/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.scheduler.IExpiry;
import org.dorvitor.scheduler.IInternalResponseMeta;

public class NKFResponseImpl implements INKFResponse<Object>, IInternalResponseMeta, IExpiry {
	Object mRepresentation;

	long mCost;

	private String mMimeType;

	private final Map<String, Object> mHeaders = new HashMap<String, Object>();

	private long mExpiry = Long.MAX_VALUE;

	NKFResponseImpl(Object aRepresentation) {
		mRepresentation = aRepresentation;
	}

	public Object getRepresentation() {
		return mRepresentation;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String aMimeType) {
		mMimeType = aMimeType;
	}

	public Map<String, Object> getHeaders() {
		return mHeaders;
	}

	public boolean hasHeader(String aName) {
		return mHeaders.containsKey(aName);
	}

	public Object getHeader(String aName) {
		return mHeaders.get(aName);
	}

	public void setHeader(String aName, Object aValue) {
		mHeaders.put(aName, aValue);
	}

	public void setExpiry(long aMillis) {
		mExpiry = System.currentTimeMillis() + aMillis;
	}

	public boolean isExpired() {
		return isExpired(System.currentTimeMillis());
	}

	public boolean isExpired(long aNow) {
		return aNow >= mExpiry;
	}

	public IExpiry getExpiry() {
		return this;
	}

	public long getTotalCost() {
		return mCost;
	}

	public Object getUserMetaData() {
		return mHeaders;
	}
}
