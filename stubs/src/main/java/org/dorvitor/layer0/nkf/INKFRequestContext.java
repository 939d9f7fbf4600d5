/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

public interface INKFRequestContext {
	INKFRequestReadOnly getThisRequest();

	INKFKernelContext getKernelContext();

	Object getParamValue(String aName);

	/** param:NAME and arg:NAME read the parameters and the arguments; any other identifier is issued. */
	<T> T source(String aIdentifier, Class<T> aClass) throws Exception;

	/** @return a request issued by default into this context's scope */
	INKFRequest createRequest(String aIdentifier);

	Object issueRequest(INKFRequest aRequest) throws Exception;

	<T> INKFResponseReadOnly<T> issueRequestForResponse(INKFRequest aRequest) throws Exception;

	/** @param aRepresentation the answer, or a response to answer with */
	INKFResponse createResponseFrom(Object aRepresentation);

	NKFException createFormattedException(String aId, String aMessageKey, String aLocation, Throwable aCause);

	void logRaw(int aLevel, String aMessage);

	void logFormatted(int aLevel, String aMessageKey, Object... aArguments);
}
