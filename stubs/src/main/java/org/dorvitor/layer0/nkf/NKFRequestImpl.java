/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IIdentifier;

public class NKFRequestImpl implements INKFRequest {
	private final String mIdentifier;

	private int mVerb = 1;

	private Class mRepresentationClass;

	private Object mPrimary;

	private final Map<String, Object> mArguments = new HashMap<String, Object>();

	private final Map<String, Object> mHeaders = new HashMap<String, Object>();

	private final Set<String> mStickyHeaders = new HashSet<String>();

	private IRequestScopeLevel mScope;

	public NKFRequestImpl(String aIdentifier, IRequestScopeLevel aScope) {
		mIdentifier = aIdentifier;
		mScope = aScope;
	}

	/** @return the kernel's view of this request, in aScope */
	public IRequest getKernelRequest(final IRequestScopeLevel aScope) {
		return new IRequest() {
			public IIdentifier getIdentifier() {
				return new SimpleIdentifierImpl(mIdentifier);
			}

			public int getVerb() {
				return mVerb;
			}

			public Class getRepresentationClass() {
				return mRepresentationClass;
			}

			public IRequestScopeLevel getRequestScope() {
				return aScope;
			}
		};
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public int getVerb() {
		return mVerb;
	}

	public Class getRepresentationClass() {
		return mRepresentationClass;
	}

	public IRequestScopeLevel getRequestScope() {
		return mScope;
	}

	public Object getPrimary() {
		return mPrimary;
	}

	public Object getArgumentValue(String aName) {
		return mArguments.get(aName);
	}

	public Object getHeaderValue(String aName) {
		return mHeaders.get(aName);
	}

	public void setVerb(int aVerb) {
		mVerb = aVerb;
	}

	public void setRepresentationClass(Class aClass) {
		mRepresentationClass = aClass;
	}

	public void setRequestScope(IRequestScopeLevel aScope) {
		mScope = aScope;
	}

	public void addPrimaryArgument(Object aValue) {
		mPrimary = aValue;
	}

	public void addArgument(String aName, String aValue) {
		mArguments.put(aName, aValue);
	}

	public void addArgumentByValue(String aName, Object aValue) {
		mArguments.put(aName, aValue);
	}

	public void setHeader(String aName, Object aValue) {
		setHeader(aName, aValue, false);
	}

	public void setHeader(String aName, Object aValue, boolean aSticky) {
		mHeaders.put(aName, aValue);
		if (aSticky) {
			mStickyHeaders.add(aName);
		}
	}

	/** Hands the sticky headers of this request on to one issued while it is handled. */
	void passStickyHeaders(NKFRequestImpl aRequest) {
		for (String name : mStickyHeaders) {
			aRequest.setHeader(name, mHeaders.get(name), true);
		}
	}
}
