/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.urii.IMetaRepresentation;

/** An endpoint's description; the stand-in reads none of it. */
public class EndpointMetaImpl implements IMetaRepresentation {
	public static final Object[] NO_ARGS = new Object[0];

	public static final Object[] NO_RESPONSES = new Object[0];

	public static final Object[] NO_EXCEPTIONS = new Object[0];

	public EndpointMetaImpl(String aName, String aDescription, String aIcon, String aCategory, int aVersion, IIdentifierGrammar aGrammar, Object[] aArguments, Object[] aResponses, Object[] aExceptions) {
	}

	public void addAdditionalField(String aName, Object aValue) {
	}
}
