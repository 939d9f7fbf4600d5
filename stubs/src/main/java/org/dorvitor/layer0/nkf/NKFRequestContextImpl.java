/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.nkf;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IDorviTorThrowable;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.XMLUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The context of an endpoint handling a request, of a transport issuing into its space, or of an
 * overlay being commissioned with its parameters. It issues requests: resolves them, runs the
 * endpoint and turns its answer into the class the issuer asked for.
 */
public class NKFRequestContextImpl implements INKFRequestContext, INKFKernelContext {
	private final Kernel mKernel;

	private final NKFRequestImpl mThisRequest;

	private final IRequestScopeLevel mResolvedScope;

	private final IRequestScopeLevel mScope;

	private final Map<String, Object> mParams;

	private NKFResponseImpl mResponse;

	/**
	 * @param aThisRequest
	 *            the request being handled, null for a transport's or a commissioning context
	 * @param aResolvedScope
	 *            the scope the request resolved in; for a transport, the level of its space
	 * @param aTransform
	 *            spaces put on top of aResolvedScope for the requests of this context, or null
	 * @param aParams
	 *            the endpoint's parameters, or null
	 */
	public NKFRequestContextImpl(Kernel aKernel, NKFRequestImpl aThisRequest, IRequestScopeLevel aResolvedScope, ISpace[] aTransform, Map<String, Object> aParams) {
		mKernel = aKernel;
		mThisRequest = aThisRequest;
		mResolvedScope = aResolvedScope;
		mParams = aParams;
		IRequestScopeLevel scope = aResolvedScope;
		for (int i = aTransform == null ? 0 : aTransform.length; i-- > 0;) {
			scope = RequestScopeLevelImpl.createNonDurableScopeLevel(aTransform[i], scope);
		}
		mScope = scope;
	}

	public INKFRequestReadOnly getThisRequest() {
		return mThisRequest;
	}

	public INKFKernelContext getKernelContext() {
		return this;
	}

	public IKernel getKernel() {
		return mKernel;
	}

	public IRequest getThisKernelRequest() {
		return mThisRequest.getKernelRequest(mResolvedScope);
	}

	public Object getParamValue(String aName) {
		return mParams == null ? null : mParams.get(aName);
	}

	public <T> T source(String aIdentifier, Class<T> aClass) throws Exception {
		if (aIdentifier.startsWith("param:")) {
			return (T)convert(getParamValue(aIdentifier.substring(6)), aClass);
		}
		if (aIdentifier.startsWith("arg:")) {
			return (T)convert(mThisRequest.getArgumentValue(aIdentifier.substring(4)), aClass);
		}
		INKFRequest request = createRequest(aIdentifier);
		request.setRepresentationClass(aClass);
		return (T)issueRequest(request);
	}

	public INKFRequest createRequest(String aIdentifier) {
		NKFRequestImpl request = new NKFRequestImpl(aIdentifier, mScope);
		if (mThisRequest != null) {
			mThisRequest.passStickyHeaders(request);
		}
		return request;
	}

	public Object issueRequest(INKFRequest aRequest) throws Exception {
		return issueRequestForResponse(aRequest).getRepresentation();
	}

	/** Verb 32 resolves nothing: its primary argument is turned into the class asked for. */
	public <T> INKFResponseReadOnly<T> issueRequestForResponse(INKFRequest aRequest) throws Exception {
		NKFRequestImpl request = (NKFRequestImpl)aRequest;
		long start = System.currentTimeMillis();
		NKFResponseImpl response;
		if (request.getVerb() == 32) {
			response = new NKFResponseImpl(request.getPrimary());
		} else {
			Object[] resolved = mKernel.resolve(request);
			IResolution resolution = (IResolution)resolved[0];
			IRequestScopeLevel scope = request.getRequestScope();
			for (int i = (Integer)resolved[1]; i > 0; i--) {
				scope = scope.getParent();
			}
			NKFRequestContextImpl context = new NKFRequestContextImpl(mKernel, request, scope, resolution.getTransform(), null);
			resolution.getEndpoint().onRequest(resolution.getElementId(), context);
			response = context.mResponse == null ? new NKFResponseImpl(null) : context.mResponse;
		}
		response.mRepresentation = convert(response.mRepresentation, request.getRepresentationClass());
		response.mCost = System.currentTimeMillis() - start;
		return (INKFResponseReadOnly<T>)response;
	}

	public INKFResponse createResponseFrom(Object aRepresentation) {
		mResponse = aRepresentation instanceof NKFResponseImpl ? (NKFResponseImpl)aRepresentation : new NKFResponseImpl(aRepresentation);
		return mResponse;
	}

	public NKFException createFormattedException(String aId, String aMessageKey, String aLocation, Throwable aCause) {
		return new NKFException(aId, aMessageKey, aCause);
	}

	public void logRaw(int aLevel, String aMessage) {
		mKernel.getLogger().info(aLevel + " " + aMessage);
	}

	public void logFormatted(int aLevel, String aMessageKey, Object... aArguments) {
		logRaw(aLevel, aMessageKey + " " + Arrays.toString(aArguments));
	}

	/**
	 * A Throwable becomes XML text, a String the Document it parses to or the UTF-8 bytes of it.
	 */
	private static Object convert(Object aRepresentation, Class aClass) throws Exception {
		if (aRepresentation == null || aClass == null || aClass.isInstance(aRepresentation)) {
			return aRepresentation;
		}
		Object result = aRepresentation;
		if (result instanceof Throwable) {
			StringWriter writer = new StringWriter();
			writeThrowable(writer, "ex", (Throwable)result);
			result = writer.toString();
		}
		if (result instanceof String && !aClass.isInstance(result)) {
			String text = (String)result;
			result = aClass == Document.class ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)))
				: new ByteArrayRepresentation(text.getBytes(StandardCharsets.UTF_8), "UTF-8");
		}
		if (!aClass.isInstance(result)) {
			throw new DorviTorException("Transreption Failure", aRepresentation.getClass().getName() + " to " + aClass.getName(), null);
		}
		return result;
	}

	private static void writeThrowable(Writer aWriter, String aElement, Throwable aThrowable) throws IOException {
		aWriter.write("<" + aElement + ">");
		if (aThrowable instanceof IDorviTorThrowable) {
			XMLUtils.writeElement(aWriter, "id", ((IDorviTorThrowable)aThrowable).getId(), 0);
		}
		XMLUtils.writeElement(aWriter, "class", aThrowable.getClass().getName(), 0);
		XMLUtils.writeElement(aWriter, "message", aThrowable.getMessage(), 0);
		if (aThrowable.getCause() != null) {
			writeThrowable(aWriter, "cause", aThrowable.getCause());
		}
		aWriter.write("</" + aElement + ">");
	}
}
