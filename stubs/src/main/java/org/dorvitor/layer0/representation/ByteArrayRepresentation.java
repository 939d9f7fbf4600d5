/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/** Bytes and their encoding; equal by content. */
public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation {
	private final byte[] mBytes;

	private final String mEncoding;

	public ByteArrayRepresentation(byte[] aBytes, String aEncoding) {
		mBytes = aBytes;
		mEncoding = aEncoding;
	}

	public ByteArrayRepresentation(ByteArrayOutputStream aStream, String aEncoding) {
		this(aStream.toByteArray(), aEncoding);
	}

	public String getEncoding() {
		return mEncoding;
	}

	public void write(OutputStream aStream) throws IOException {
		aStream.write(mBytes);
	}

	public int getContentLength() {
		return mBytes.length;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(mBytes);
	}

	public boolean equals(Object aOther) {
		return aOther instanceof ByteArrayRepresentation && Arrays.equals(mBytes, ((ByteArrayRepresentation)aOther).mBytes)
			&& Objects.equals(mEncoding, ((ByteArrayRepresentation)aOther).mEncoding);
	}

	public int hashCode() {
		return Arrays.hashCode(mBytes);
	}
}
