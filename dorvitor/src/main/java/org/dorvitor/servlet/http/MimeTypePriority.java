package org.dorvitor.servlet.http;

/**
 * A mime type from an Accept header with its q value.
 */
public class MimeTypePriority
{
	private final String mMimeType;
	private final float mPriority;

	public MimeTypePriority(String aMimeType, String aQValue)
	{
		mMimeType = aMimeType;
		mPriority = Float.parseFloat(aQValue);
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public float getPriority()
	{
		return mPriority;
	}

	/**
	 * The wildcard type closes the list: any type is accepted.
	 */
	public boolean isEndValue()
	{
		return "*/*".equals(mMimeType);
	}

	public String toString()
	{
		return mMimeType + ";q=" + mPriority;
	}
}
